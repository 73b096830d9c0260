/*
 * Holds a fixed pair of query states and user events, and joins each segment pair it receives onto
 * them as a Triple. AwaitSegmentsAndCombine uses it as the mapping step after reading the first
 * segment state.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.event.EventFetcher.UserEvents

internal class TripleWithSegments(
    private val queryStates: Map<String, EventSyncQueryState>,
    private val userEvents: UserEvents
) : (Pair<String, Set<String>>) -> Triple<Map<String, EventSyncQueryState>, UserEvents, Pair<String, Set<String>>> {
    override fun invoke(
        it: Pair<String, Set<String>>
    ): Triple<Map<String, EventSyncQueryState>, UserEvents, Pair<String, Set<String>>> {
        return Triple(queryStates, userEvents, it)
    }
}
