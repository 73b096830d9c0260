/*
 * Keeps the pair's first string and replaces its query state map with the cohort list that
 * cohorts() extracts from it.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.cohorts

internal object ToCohortPairs : (Pair<String, Map<String, StateSyncQueryState>>) -> Pair<String, List<String>> {
    override fun invoke(pair: Pair<String, Map<String, StateSyncQueryState>>): Pair<String, List<String>> =
        Pair(pair.first, pair.second.cohorts())
}
