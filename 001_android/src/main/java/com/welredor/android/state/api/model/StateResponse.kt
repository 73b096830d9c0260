/*
 * Holds the state string and its numeric offset returned by the state endpoints.
 */
package com.welredor.android.state.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StateResponse(
    val state: String,
    @Json(name = "state_offset") val stateOffset: Long
)
