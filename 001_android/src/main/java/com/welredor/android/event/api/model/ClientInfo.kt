/*
 * Nullable client page details for Moshi, with userAgent mapped to the user_agent JSON key.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClientInfo(
    val url: String?,
    val domain: String?,
    val referrer: String?,
    val title: String?,
    val type: String?,
    @Json(name = "user_agent")
    val userAgent: String?
)
