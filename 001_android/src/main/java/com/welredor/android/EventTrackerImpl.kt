/*
 * Accepts tracking calls on any thread and persists them asynchronously: track validates the name,
 * records session activity and pushes a timestamped TrackedEvent into a subject, which tracking()
 * consumes. Each event is paired with the latest configured cache size limit, enriched, checked
 * against a size cap and then written through the DAO or handed to the aggregator, depending on
 * its EventType. tracking() must be subscribed before events are tracked, since a PublishSubject
 * drops items sent while it has no subscriber, and events that arrive before the configuration
 * first emits are dropped by withLatestFrom.
 */
package com.welredor.android

import android.annotation.SuppressLint

import androidx.annotation.Keep

import arrow.core.Tuple7

import com.welredor.android.common.room.converters.MapStringToAnyConverter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventAggregator
import com.welredor.android.event.EventEnricher
import com.welredor.android.event.SessionActivityTracker
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.Logger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Date

@Keep
internal class EventTrackerImpl constructor(
    private val activityTracker: SessionActivityTracker,
    private val eventEnricher: EventEnricher,
    private val eventDao: EventDao,
    private val eventAggregator: EventAggregator,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : ContextualEventTracker {

    /**
     * Emits only to current subscribers; onNext calls are wrapped in a lock because Rx subjects
     * require serialized emissions.
     */
    private val eventPublishSubject: PublishSubject<TrackedEvent> = PublishSubject.create()

    companion object {
        private val EVENT_NAME_FORMAT = "[a-zA-Z0-9_]+".toRegex()
        // Compared against the character length of the flattened properties string, so the cap is
        // 51200 characters.
        private const val MAX_SIZE = 1024 * 50
    }

    private data class TrackedEvent(
        val eventName: String,
        val eventProperties: EventProperties?,
        val clientInfo: ClientInfo,
        val viewId: String?,
        val eventType: EventType,
        val time: Date
    )

    /**
     * Completes only if the subject completes; each event's failure is swallowed below, so one bad
     * event does not end tracking.
     */
    internal fun tracking(): Completable {
        val configObservable = configProvider.configuration
            .map { it.eventsCacheSizeLimit }

        return eventPublishSubject
            .withLatestFrom(configObservable) { event, maxEvents ->
                Tuple7(event.eventName, event.eventProperties, event.clientInfo, event.viewId, event.eventType, event.time, maxEvents)
            }
            .flatMap { (name, properties, clientInfo, viewId, eventType, time, maxEvents) ->
                val out = eventEnricher.enrich(properties, clientInfo)
                    .flatMap {
                        // Measures the enriched properties, not the caller's original map.
                        val propertiesSize = calculateSize(it)
                        if (propertiesSize > MAX_SIZE) {
                            // This error is reported by doOnError and then discarded by the
                            // onErrorResumeNext below.
                            Single.error(EventTooLargeThrowable(propertiesSize, MAX_SIZE))
                        } else {
                            Single
                                .fromCallable {
                                    // Runs on the IO scheduler because the DAO and aggregator
                                    // calls may block.
                                    when (eventType) {
                                        EventType.SERVER_SIDE -> {
                                            // The configured cache limit is passed to the DAO
                                            // alongside the entity.
                                            eventDao.insertEvents(
                                                maxEvents,
                                                EventEntity(
                                                    userId = null,
                                                    name = name,
                                                    time = time,
                                                    sessionId = null,
                                                    visitId = viewId,
                                                    segments = emptyList(),
                                                    properties = it,
                                                    welredorId = "UNPUBLISHED")
                                            )
                                        }
                                        // Edge-only events go to the aggregator instead of being
                                        // inserted through the DAO here.
                                        EventType.EDGE_ONLY ->
                                            eventAggregator.trackEdgeOnlyEvent(
                                                EventEntity(
                                                    userId = null,
                                                    name = name,
                                                    time = time,
                                                    sessionId = null,
                                                    visitId = viewId,
                                                    segments = emptyList(),
                                                    properties = it,
                                                    welredorId = "EDGE_ONLY")
                                            )
                                    }
                                }
                                .subscribeOn(Schedulers.io())
                        }
                    }
                    .doOnError { errorReporter.report("Cannot persist event: $name - $properties", it) }
                    .doOnSuccess { logger.v { "Persisted event - $name - $properties ($it)" } }
                    .toObservable()

                // Without this, the first failed event would terminate the outer flatMap and stop
                // all later tracking.
                out.onErrorResumeNext { _: Throwable -> Observable.empty() }
            }
            .ignoreElements()
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    override fun track(eventName: String, clientInfo: ClientInfo, viewId: String?, eventType: EventType) {
        // Delegates with null properties, which the enricher receives as is.
        track(eventName, null, clientInfo, viewId, eventType)
    }

    @SuppressLint("CheckResult")
    @Suppress("EXPERIMENTAL_API_USAGE")
    override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String?, eventType: EventType) {
        // Captured before validation and queueing, so the stored time is when track was called,
        // not when the event was persisted.
        val now = Date()

        // Throws on the caller's thread, before activity is recorded or anything is emitted; for
        // example "page view" is rejected for its space, while "page_view" passes.
        validateAsEventName(eventName)
        activityTracker.trackActivity()

        synchronized(eventPublishSubject) {
            eventPublishSubject.onNext(
                TrackedEvent(
                    eventName = eventName,
                    eventProperties = properties,
                    clientInfo = clientInfo,
                    viewId = viewId,
                    eventType = eventType,
                    time = now
                )
            )
        }
    }

    private fun validateAsEventName(eventName: String) {
        // matches requires the whole name to fit the pattern, not just part of it.
        if (!EVENT_NAME_FORMAT.matches(eventName)) {
            throw IllegalArgumentException("Invalid event name \"${eventName}\": must contain only the characters [a-zA-Z0-9_]")
        }
    }

    /**
     * Size is the length of the flattened string form of the map, so nested values count toward
     * it.
     */
    private fun calculateSize(map: Map<String, Any>): Int {
        val flattenedMap = MapStringToAnyConverter.toFlattenedMap(map)
        return flattenedMap.length
    }
}
