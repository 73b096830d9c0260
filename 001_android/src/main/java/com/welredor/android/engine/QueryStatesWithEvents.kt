/*
 * Holds a query-state map fixed at construction and pairs it with each user-events value given,
 * states first, events second.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher

import kotlin.Pair

private class QueryStatesWithEvents(
    private val queryStates: Map<String, QueryState.EventSyncQueryState>
) : (EventFetcher.UserEvents) -> Pair<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents> {
    override fun invoke(it: EventFetcher.UserEvents) = queryStates to it
}
