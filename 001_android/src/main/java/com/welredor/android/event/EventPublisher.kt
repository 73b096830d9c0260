/*
 * Publishes locally stored events to the remote API in batches whenever the count of unpublished
 * events changes. The count from EventDao is paired with the latest configuration and debounced,
 * so a full batch goes out at once and a smaller one only after a pause. Each pass reads the
 * unpublished events, splits them into chunks and posts each chunk through EventApi. Each
 * per-event response is written back through the DAO as an id or a marker string, and failures
 * also go to metrics and the debug recorder. A shared in-memory set of in-flight ids keeps one
 * event out of two overlapping requests.
 */
package com.welredor.android.event

import com.welredor.android.common.isClientError
import com.welredor.android.common.isOk
import com.welredor.android.common.log
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.config.ConfigProvider
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.debug.Error
import com.welredor.android.debug.EventPublished
import com.welredor.android.debug.Okay
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class EventPublisher(
    private val api: EventApi,
    private val dao: EventDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTracker,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val debugActionRecorder: DebugActionRecorder,
    private val scope: CoroutineScope
) {
    /**
     * The in-flight set is created once per call, so it is shared by every pass of this
     * subscription but not between separate calls to publishEvents.
     */
    internal fun publishEvents(): Completable {
        // Ids of events that are currently in flight, used to prevent the same event being sent multiple times
        val sendingEventIds = mutableSetOf<Long>()

        // withLatestFrom drops count emissions until the configuration has emitted at least once,
        // and distinctUntilChanged then ignores a repeated count with an unchanged configuration.
        return dao.countUnpublishedEvents()
            .withLatestFrom(configProvider.configuration.toFlowable(BackpressureStrategy.LATEST))
            .distinctUntilChanged()
            .debounce { (unpublishedEventsCount, config) ->
                Flowable.timer(
                    if (unpublishedEventsCount >= config.eventsBatchSizeLimit) {
                        // No delay once the batch limit is reached: with a limit of 50 and a count
                        // of 50, publishing starts immediately.
                        0L
                    } else {
                        // Below the limit, every new count restarts the timer. With a 10-second
                        // debounce and counts arriving every 5 seconds, publishing waits until the
                        // counts stop changing.
                        config.eventDebounceInSeconds.toLong()
                    },
                    TimeUnit.SECONDS
                )
            }
            .filter { (eventCount, _) -> eventCount > 0 }
            .flatMapCompletable { (_, ruleEngineConfig) ->
                dao.unpublishedEvents()
                    .map {
                        // flatMapCompletable can start a new read while earlier chunks are still
                        // being sent, so the check and the insert happen under one lock. That way
                        // a second pass skips ids the first pass has already claimed.
                        synchronized(sendingEventIds) {
                            val eventsNotBeingSent = it.filterNot { event -> sendingEventIds.contains(event.id) }
                            sendingEventIds += it.map { event -> event.id }
                            eventsNotBeingSent
                        }
                    }
                    .map { events ->
                        events to ruleEngineConfig
                    }
                    .flatMapCompletable { (events, ruleEngineConfig) ->
                        Flowable.fromIterable(events.chunked(ruleEngineConfig.eventsBatchSizeLimit))
                            .filter { list -> list.isNotEmpty() }
                            .log(logger, "Attempting to publish events")
                            .flatMap { eventsList ->
                                api.trackEvents(false, mapToTrackEventBodies(eventsList))
                                    .doOnEvent { _, _ ->
                                        synchronized(sendingEventIds) {
                                            // Ids are released on both success and error, so
                                            // events whose failure left them unchanged in the
                                            // database can be picked up by a later read.
                                            sendingEventIds.removeAll(eventsList.map { it.id })
                                        }
                                        // The batch-size metric is recorded for every attempt,
                                        // whatever the outcome.
                                        metricTracker.trackMetric(Metric.eventsBatchSizeTotal(eventsList.size))
                                    }
                                    .compose(networkErrorHandler.logError { "Error tracking events" })
                                    .printDeveloperMessageOnError(logger, "publishing events")
                                    .printDeveloperMessageOnSuccess(logger) {
                                        "Published events with names " +
                                                "(${eventsList.map { it.name }.toSet().joinToString(separator = ", ")}) " +
                                                "(Accepted: ${it.count { response -> response.code == 200 }}" +
                                                " / ${it.size})"
                                    }
                                    .doOnError { throwable ->
                                        if (throwable is HttpException && throwable.code().isClientError()) {
                                            // On a client-error status, the whole chunk is marked
                                            // INVALID so that it leaves the unpublished set
                                            // instead of being sent again unchanged.
                                            eventsList.forEach {
                                                dao.setWelredorIdAndTime(
                                                    eventId = it.id,
                                                    time = it.time,
                                                    welredorId = "INVALID"
                                                )
                                            }
                                        } else {
                                            // IOExceptions and non-client HTTP errors leave the
                                            // events as they are, so a later pass can retry them.
                                            // Any other throwable marks the chunk INVALID.
                                            if (throwable !is IOException && throwable !is HttpException) {
                                                // We don't know anything about this error, just mark it as invalid to prevent bad state
                                                eventsList.forEach {
                                                    dao.setWelredorIdAndTime(
                                                        eventId = it.id,
                                                        time = it.time,
                                                        welredorId = "INVALID"
                                                    )
                                                }
                                            }

                                            // Counted for every failure that is not a client
                                            // error, including unknown errors whose events were
                                            // just marked INVALID.
                                            metricTracker.trackMetric(Metric.eventBatchSizeNoResponseTotal(eventsList.size))
                                        }
                                    }
                                    .doOnSuccess {
                                        // Launched on the coroutine scope, so the Rx chain does
                                        // not wait for the debug recorder.
                                        scope.launch {
                                            debugActionRecorder.onEventsPublished(eventsList.map { EventPublished.from(it, Okay) })
                                        }
                                    }
                                    .doOnError { throwable ->
                                        scope.launch {
                                        // The code is null for non-HTTP failures, and a throwable
                                        // without a message is recorded with an empty string.
                                        val code = (throwable as? HttpException)?.code()

                                        debugActionRecorder.onEventsPublished(eventsList.map {
                                            EventPublished.from(it, Error(code, throwable.message ?: ""))
                                        })
                                        }
                                    }
                                    .toMaybe()
                                    .onErrorResumeNext { _: Throwable -> Maybe.empty() }
                                    .flatMapObservable {
                                        // Events and responses are paired by position, so the
                                        // API's response list must be in request order.
                                        val eventsObservable = Observable.fromIterable(eventsList)
                                        val responseObservable = Observable.fromIterable(it)
                                        // zip stops at the shorter list, so with 3 events and 2
                                        // responses the third event is left unchanged.
                                        Observables.zip(eventsObservable, responseObservable)
                                            .doOnNext { (event, response) ->
                                                processEventResponse(event, response)
                                            }
                                    }.toFlowable(BackpressureStrategy.ERROR)
                            }
                            .ignoreElements()
                    }
            }
    }

    /**
     * The first lambda handles the error value and marks the event INVALID. The second handles a
     * body carrying a server id and time.
     */
    private fun processEventResponse(event: EventEntity, response: TrackBatchEventResponse) = response.body.fold(
        {
            logger.i { "Error publishing event with name \"${event.name}\":\n${it.toPrintableString()}" }
            dao.setWelredorIdAndTime(eventId = event.id, time = event.time, welredorId = "INVALID")
        },
        { body ->
            dao.setWelredorIdAndTime(
                eventId = event.id,
                time = body.time,
                welredorId = when {
                    // An ok code stores the server id, a client error stores INVALID, and any
                    // other code stores UNPUBLISHED. In every case the time comes from the
                    // response body.
                    response.code.isOk() -> body.id
                    // If we get a client error, we don't know what to do with the event so we mark it INVALID
                    // to avoid "stuck" events
                    response.code.isClientError() -> "INVALID"
                    else -> "UNPUBLISHED"
                }
            )
        }
    )

    /**
     * checkNotNull throws IllegalStateException for a null userId or sessionId. That happens while
     * the request is being built, before the Single exists, so the error does not pass through the
     * handlers on that Single.
     */
    private fun mapToTrackEventBodies(events: List<EventEntity>): List<TrackEventBody> = events.map {
        TrackEventBody(
            userId = checkNotNull(it.userId) { "userId is null" },
            name = it.name,
            properties = it.properties,
            time = it.time,
            sessionId = checkNotNull(it.sessionId) { "sessionId is null" },
            viewId = it.visitId,
            segments = it.segments.mapNotNull { segment -> segment.toIntOrNull() },
            cohorts = it.segments
        )
    }
}
