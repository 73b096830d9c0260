/*
 * Identify response holding the user id, read from the JSON key user_id.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IdentifyResponse(
    @Json(name = "user_id")
    val userId: String
)
