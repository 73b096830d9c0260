/*
 * Returns the state-sync query map from a user id and map pair when the id equals the user id held
 * here, else null so Option.mapNotNull drops it.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.StateSyncQueryState

internal data class StateQueriesForUserFilter(
    private val currentUserId: String
) : (Pair<String, Map<String, StateSyncQueryState>>) -> Map<String, StateSyncQueryState>? {
    override fun invoke(pair: Pair<String, Map<String, StateSyncQueryState>>): Map<String, StateSyncQueryState>? {
        return if (currentUserId == pair.first) pair.second else null
    }
}
