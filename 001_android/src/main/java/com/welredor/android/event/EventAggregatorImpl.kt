/*
 * Merges two sources of event batches into one stream: unprocessed rows read from the DAO once its
 * flag settles true, and single events pushed in directly. Each batch emitted is also sent to the
 * debug recorder.
 */
package com.welredor.android.event

import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.debug.EventTracked
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventAggregatorImpl(
    private val eventDao: EventDao,
    private val debugActionRecorder: DebugActionRecorder,
    private val coroutineScope: CoroutineScope
) : EventAggregator {

    private val eventSubject: PublishSubject<List<EventEntity>> = PublishSubject.create()

    override val events: Observable<List<EventEntity>> =
        eventDao
            .hasUnprocessedEvents()
            .debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
            .filter { hasUnprocessedEvents -> hasUnprocessedEvents }
            .flatMapSingle { eventDao.unprocessedEvents() }
            .toObservable()
            .mergeWith(eventSubject)
            .doOnNext {
                // Launching on the scope lets the stream go on without waiting for the recorder.
                coroutineScope.launch {
                    debugActionRecorder.onEventsTracked(it.map { EventTracked.from(it) })
                }
            }

    override fun trackEdgeOnlyEvent(eventEntity: EventEntity) {
        // A PublishSubject does not replay, so only current subscribers get this one-item batch.
        eventSubject.onNext(listOf(eventEntity))
    }
}
