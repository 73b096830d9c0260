/*
 * Keeps only the per-query state map from a user-id and state pair, and is applied after
 * UserQueryStateFilter has matched the user.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import kotlin.Pair

internal object QueryStatesSelector : (Pair<String, Map<String, QueryState.StateSyncQueryState>>) -> Map<String, QueryState.StateSyncQueryState> {

    override fun invoke(it: Pair<String, Map<String, QueryState.StateSyncQueryState>>) =
        it.second
}
