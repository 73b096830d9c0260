/*
 * Declares a source of geo and ISP information delivered as a Single.
 */
package com.welredor.android.event

import com.welredor.android.event.api.model.GeoIspInformation
import io.reactivex.Single

internal interface GeoInformationProvider {
    fun geoInformation(): Single<GeoIspInformation>
}
