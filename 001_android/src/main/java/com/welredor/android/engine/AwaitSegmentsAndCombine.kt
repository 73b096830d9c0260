/*
 * Waits for the segment processor's current segment state and combines it with the query states
 * and fetched user events it was given. The result is a Triple built by TripleWithSegments.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.event.EventFetcher.UserEvents
import io.reactivex.SingleSource

internal class AwaitSegmentsAndCombine(private val manager: EventSyncManager) :
    (Pair<Map<String, EventSyncQueryState>, UserEvents>) ->
    SingleSource<out Triple<Map<String, EventSyncQueryState>, UserEvents, Pair<String, Set<String>>>> {
    override fun invoke(
        pair: Pair<Map<String, EventSyncQueryState>, UserEvents>
    ): SingleSource<out Triple<Map<String, EventSyncQueryState>, UserEvents, Pair<String, Set<String>>>> {

        val (queryStates, userEvents) = pair
        // firstOrError takes only the next emitted segment state. If the observable completes
        // without emitting, the Single fails instead.
        return manager.segmentEventProcessor
            .segmentStateObservable()
            .firstOrError()
            .map(TripleWithSegments(queryStates, userEvents))
    }
}
