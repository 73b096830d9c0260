/*
 * Turns a pair of events and event ids, such as SplitEventsAndIds returns, into a Triple led by
 * the query maps held at construction, giving the same output type as AttachEmptyIds.
 */
package com.welredor.android.engine

import arrow.core.Either
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.event.db.model.EventEntity

internal data class AttachEventOrStateQueries(
    private val eventOrStateQueries: Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>
) : (Pair<List<EventEntity>, List<Long>>) -> Triple<Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>, List<EventEntity>, List<Long>> {
    override fun invoke(pair: Pair<List<EventEntity>, List<Long>>): Triple<Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>, List<EventEntity>, List<Long>> {
        // Order is kept: events come from pair.first and ids from pair.second.
        return Triple(eventOrStateQueries, pair.first, pair.second)
    }
}
