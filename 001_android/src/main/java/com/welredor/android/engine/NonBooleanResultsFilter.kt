/*
 * Narrows a state-sync query map through the manager's filterNonBooleanResults.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.StateSyncQueryState

internal data class NonBooleanResultsFilter(
    private val manager: StateSyncManager
) : (Map<String, StateSyncQueryState>) -> Map<String, StateSyncQueryState> {
    override fun invoke(queries: Map<String, StateSyncQueryState>): Map<String, StateSyncQueryState> {
        // with(manager) makes the manager the receiver in scope for the filterNonBooleanResults
        // call.
        return with(manager) { queries.filterNonBooleanResults() }
    }
}
