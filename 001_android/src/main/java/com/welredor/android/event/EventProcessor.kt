/*
 * Runs batches of stored events through the engine and republishes them stamped with user id,
 * session id and segments. process subscribes to eventSource through processEvents and pushes each
 * finished batch to processedEvents. processEvents drops ids already in flight, pairs each batch
 * with the first session value and with the first segment set for that user, and runs the engine
 * call on the engine scheduler. It then unlocks the ids on the io scheduler.
 */
package com.welredor.android.event

import arrow.core.Tuple4
import com.welredor.android.common.log
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.EngineEventTracker
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QuerySegmentsProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

internal class EventProcessor(
    private val sessionIdProvider: SessionIdProvider,
    private val metricTracker: MetricTracker,
    private val eventSource: Observable<List<EventEntity>>,
    private val logger: Logger
) {
    /**
     * Ids locked from arrival until their batch finishes. Steps on different schedulers touch this
     * set, so every access synchronizes on the set itself.
     */
    private val eventIdsBeingProcessed = mutableSetOf<Long>()
    private val processedEventsPublisher: PublishSubject<List<EventEntity>> = PublishSubject.create()
    /**
     * A PublishSubject replays nothing, so a subscriber only sees batches emitted after it
     * subscribes, and only while process is subscribed.
     */
    val processedEvents: Observable<List<EventEntity>> = processedEventsPublisher

    private fun eventProcessorTransformer(
        engineEventTracker: EngineEventTracker,
        engineScheduler: EngineScheduler,
        querySegmentsProvider: QuerySegmentsProvider
    ): ObservableTransformer<List<EventEntity>, List<EventEntity>> = ObservableTransformer { upstream ->
        upstream.processEvents(engineEventTracker, engineScheduler, querySegmentsProvider)
    }

    internal fun Observable<List<EventEntity>>.processEvents(
        engineEventTracker: EngineEventTracker,
        engineScheduler: EngineScheduler,
        querySegmentsProvider: QuerySegmentsProvider
    ): Observable<List<EventEntity>> {
        // A batch that arrives before the session observable has emitted waits for its first
        // value, so the ids locked below are always processed and unlocked.
        return this
            .filter { it.isNotEmpty() }
            .map { incomingEvents ->
                // Skip events that are already in flight and lock all incoming ids
                synchronized(eventIdsBeingProcessed) {
                    // For example, with {1} in flight, a batch [1, 2] passes only [2]. The set
                    // becomes {1, 2}, and id 1 stays locked until its own batch unlocks it.
                    val unprocessedEvents = incomingEvents.filterNot { eventIdsBeingProcessed.contains(it.id) }
                    // All incoming ids are added, including ones already locked. Adding to a set
                    // ignores duplicates, so the count stays the same.
                    eventIdsBeingProcessed.addAll(incomingEvents.map { it.id })
                    unprocessedEvents
                }
            }
            .log(logger, "Attempting to process events")
            .concatMapSingle { events -> sessionIdProvider.sessionIdObservable().firstOrError().map { events to it } }
            .flatMapSingle { (events, userIdAndSession) ->
                querySegmentsProvider.querySegmentsObservable()
                    .filter { it.first == userIdAndSession.userId }
                    .firstOrError()
                    .map { (_, segments) -> Tuple4(events, userIdAndSession.userId, userIdAndSession.sessionId, segments) }
            }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (events, _, sessionId, _) ->
                metricTracker.trackTime(
                    {
                        // Each entity becomes an engine Event carrying the batch's session id,
                        // with its time formatted by DateAdapter.
                        engineEventTracker.processEvents(events.map { it.mapToEventWithSessionId(sessionId) })
                    },
                    Metric.Companion::eventsProcessed
                )

                // Memory is sampled once per batch, after the timed engine call.
                metricTracker.trackMemory()
            }
            .observeOn(Schedulers.io())
            .map { (events, userId, sessionId, segments) ->
                synchronized(eventIdsBeingProcessed) {
                    // These events have been processed well and truly, they can now be unlocked
                    eventIdsBeingProcessed.removeAll(events.map { event -> event.id })
                }

                // Only the ids of events that went through the engine were unlocked above. The
                // emitted entities carry the user id, session id and segments that were paired
                // with this batch.
                events.map { event -> event.copy(userId = userId, sessionId = sessionId, segments = segments) }
            }
    }

    /**
     * The Completable ends when eventSource ends. Any error from the chain ends it too.
     */
    internal fun process(engineEventTracker: EngineEventTracker, engineScheduler: EngineScheduler, querySegmentsProvider: QuerySegmentsProvider): Completable = eventSource
        .compose(eventProcessorTransformer(engineEventTracker, engineScheduler, querySegmentsProvider))
        .doOnNext { processedEventsPublisher.onNext(it) }
        .ignoreElements()

    /**
     * name, properties and visitId pass through unchanged.
     */
    private fun EventEntity.mapToEventWithSessionId(sessionId: String) =
        Event(name, properties, DateAdapter.toDateString(time), sessionId, visitId)
}
