/*
 * Drops the string key of a key-and-states pair and returns only its event-sync query-state map.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

import kotlin.Pair

private object QueryStatesOfPair : (Pair<String, Map<String, QueryState.EventSyncQueryState>>) -> Map<String, QueryState.EventSyncQueryState> {
    override fun invoke(it: Pair<String, Map<String, QueryState.EventSyncQueryState>>) = it.second
}
