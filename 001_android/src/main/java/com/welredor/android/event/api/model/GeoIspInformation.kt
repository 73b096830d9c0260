/*
 * Moshi model of nullable geo details, ISP details and an IP hash, each mapped from a snake_case
 * JSON key.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoIspInformation(
    @Json(name = "geo_info")
    val geoInfo: GeoInfo?,
    @Json(name = "isp_info")
    val ispInfo: IspInfo?,
    @Json(name = "ip_hash")
    val ip_hash: String?
)
