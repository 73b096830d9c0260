/*
 * Holds one event read from JSON. The @Json names map snake_case keys, and only sessionId, viewId,
 * properties and segments may be null.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class GetEventResponse(
    @Json(name = "user_id") val userId: String,
    @Json(name = "session_id") val sessionId: String?,
    @Json(name = "view_id") val viewId: String?,
    val name: String,
    val properties: Map<String, Any>?,
    val id: String,
    val time: Date,
    val segments: List<Int>?
)
