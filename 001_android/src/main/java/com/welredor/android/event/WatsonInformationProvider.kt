/*
 * Supplies WatsonInformation for a given URL as one asynchronous Single result.
 */
package com.welredor.android.event

import com.welredor.android.event.api.model.WatsonInformation
import io.reactivex.Single

interface WatsonInformationProvider {
    fun watsonInformation(url: String): Single<WatsonInformation>
}
