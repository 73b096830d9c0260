/*
 * Widens the StateSyncQueryState map to a QueryState map and keeps the first string; Map's
 * covariant values let the same map pass uncopied.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState

internal object ToQueryStates : (Pair<String, Map<String, StateSyncQueryState>>) -> Pair<String, Map<String, QueryState>> {
    override fun invoke(it: Pair<String, Map<String, StateSyncQueryState>>): Pair<String, Map<String, QueryState>> =
        Pair(it.first, it.second)
}
