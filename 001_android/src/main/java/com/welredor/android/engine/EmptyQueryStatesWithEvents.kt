/*
 * Pairs fetched user events with an empty event-sync query-state map, giving the same pair shape
 * as QueryStatesWithEvents but with no states.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher

import kotlin.Pair
import kotlin.collections.emptyMap

private object EmptyQueryStatesWithEvents : (EventFetcher.UserEvents) -> Pair<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents> {
    override fun invoke(it: EventFetcher.UserEvents) = emptyMap<String, QueryState.EventSyncQueryState>() to it
}
