/*
 * Holds one tracked event: name, property map, time string and optional session and view ids, the
 * ids keyed in snake_case in JSON.
 */
package com.welredor.android.engine.model

import androidx.annotation.RestrictTo
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class Event(
    val name: String,
    val properties: Map<String, Any>,
    val time: String,
    @Json(name = "session_id") val sessionId: String?,
    @Json(name = "view_id") val viewId: String?,
)
