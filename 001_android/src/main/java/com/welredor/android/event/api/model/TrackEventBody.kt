/*
 * Holds one tracked event, with snake_case JSON keys for the user, session and view ids; viewId
 * and properties may be null.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class TrackEventBody(
        @Json(name = "user_id") val userId: String,
        val name: String,
        val time: Date,
        @Json(name = "session_id") val sessionId: String,
        @Json(name = "view_id") val viewId: String?,
        val segments: List<Int>,
        val cohorts: List<String>,
        val properties: Map<String, Any?>?
)
