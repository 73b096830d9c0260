/*
 * Wraps an event list into a Triple with the query maps held at construction, where Left holds
 * event-sync queries and Right holds state-sync queries.
 */
package com.welredor.android.engine

import arrow.core.Either
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.event.db.model.EventEntity

internal data class AttachEmptyIds(
    private val eventOrStateQueries: Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>
) : (List<EventEntity>) -> Triple<Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>, List<EventEntity>, List<Long>> {
    override fun invoke(events: List<EventEntity>): Triple<Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>, List<EventEntity>, List<Long>> {
        // The third slot is always an empty list here, so no event ids are carried on.
        return Triple(eventOrStateQueries, events, listOf())
    }
}
