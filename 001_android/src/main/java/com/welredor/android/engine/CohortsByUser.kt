package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts

internal object CohortsByUser : (Pair<String, Map<String, QueryState.EventSyncQueryState>>) -> Pair<String, List<String>> {
    override fun invoke(p1: Pair<String, Map<String, QueryState.EventSyncQueryState>>): Pair<String, List<String>> {
        // Keeps the user id and replaces the query state map with its cohort list.
        return p1.let { Pair(it.first, p1.second.cohorts()) }
    }
}
