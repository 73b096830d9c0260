package com.welredor.android.event

import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.EventDao
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * The events tracked: those stored in the database and those that are never stored.
 */
internal interface EventAggregator {
    val events: Observable<List<EventEntity>>

    fun trackEdgeOnlyEvent(eventEntity: EventEntity)
}

/**
 * Writes processed events back to the database.
 */
internal interface ProcessedEventHandler {
    fun start(processedEventSource: Observable<List<EventEntity>>, eventDao: EventDao): Disposable
}
