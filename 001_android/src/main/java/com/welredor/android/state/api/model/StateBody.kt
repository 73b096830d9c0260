/*
 * Holds the four values posted to the state endpoints; @Json maps three properties to snake_case
 * keys.
 */
package com.welredor.android.state.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StateBody(
    @Json(name = "group_id") val groupId: String,
    @Json(name = "event_source_id") val eventSourceId: String,
    val state: String,
    @Json(name = "last_seen_offset") val lastSeenOffset: Long
)
