/*
 * Reads the stored query state, keeps it only if it belongs to the current user, filters out
 * non-boolean results and otherwise falls back to an empty map.
 */
package com.welredor.android.engine

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.model.QueryState.StateSyncQueryState

internal data class StateQueriesOrEmpty(
    private val manager: StateSyncManager,
    private val currentUserId: String
) : () -> Map<String, StateSyncQueryState> {
    override fun invoke(): Map<String, StateSyncQueryState> {
        return manager
            .queryStateRepository
            .get()
            .toOption()
            .mapNotNull(StateQueriesForUserFilter(currentUserId))
            .map(NonBooleanResultsFilter(manager))
            .getOrElse(EmptyStateQueries)
    }
}
