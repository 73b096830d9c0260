/*
 * Maps a user ID paired with that user's event-sync query states to the same ID paired with the
 * cohort list derived from those states.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts

internal object CohortsByUser : (Pair<String, Map<String, QueryState.EventSyncQueryState>>) -> Pair<String, List<String>> {
    override fun invoke(userQueryStates: Pair<String, Map<String, QueryState.EventSyncQueryState>>): Pair<String, List<String>> {
        return Pair(userQueryStates.first, userQueryStates.second.cohorts())
    }
}
