/*
 * Persisted snapshot of a user's query states, together with an offset, serialised through Moshi.
 */
package com.welredor.android.state

import com.welredor.android.engine.model.QueryState
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PersistedState(
    val userId: String,
    val offset: Long,
    val state: Map<String, QueryState.StateSyncQueryState>
)
