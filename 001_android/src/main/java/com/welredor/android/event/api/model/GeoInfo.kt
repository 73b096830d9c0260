/*
 * Nullable location fields for Moshi, with postCode read from and written to the postal_code key.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoInfo (
    val continent: String?,
    val country: String?,
    val city: String?,
    val province: String?,
    @Json(name = "postal_code")
    val postCode: String?
)
