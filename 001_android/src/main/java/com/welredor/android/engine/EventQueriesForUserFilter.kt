/*
 * Given a pair of user id and event-sync query map, returns the map only when that id equals the
 * user id held here, and null otherwise.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.EventSyncQueryState

internal data class EventQueriesForUserFilter(
    private val currentUserId: String
) : (Pair<String, Map<String, EventSyncQueryState>>) -> Map<String, EventSyncQueryState>? {
    override fun invoke(pair: Pair<String, Map<String, EventSyncQueryState>>): Map<String, EventSyncQueryState>? {
        return if (currentUserId == pair.first) pair.second else null
    }
}
