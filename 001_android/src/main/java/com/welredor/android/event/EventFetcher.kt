/*
 * Keeps a per-user event store in step with a remote event API and feeds those events into a sync
 * engine whenever the session stream emits. monitor compares each session's userId with the
 * session paired before it by pairWithPrevious, then takes one of two paths. A changed user uses
 * fetchEventsForNewUser, where every API event counts as cached history. An unchanged user uses
 * fetchEventsForExistingUser, which loads processed events from the dao and keeps only API events
 * not yet stored. Both paths go through apiEvents, which throttles requests with
 * lastFetchedTimeRepository and turns any error into an empty list. The latest event time is read
 * when building a request and written back only after the engine has been updated.
 */
package com.welredor.android.event

import arrow.core.Tuple7
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.pairWithPrevious
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EventSyncEngineStateTracker
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GetEventResponse
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import java.util.Date

@Suppress("LongParameterList")
internal class EventFetcher(
    private val sessionIdProvider: SessionIdProvider,
    internal val eventDao: EventDao,
    private val api: EventApi,
    private val lastFetchedTimeRepository: NamedRepositoryAdapter<Pair<String, Long>>,
    internal val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    private val configProvider: ConfigProvider,
    private val lookalikeProvider: LookalikeDataProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    internal val segmentEventProcessor: SegmentEventProcessor,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    internal val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    internal val logger: Logger,
    internal val timeFunc: () -> Long
) {

    /**
     * Result of one fetch. For a new user, cached holds freshly fetched API events that are not
     * yet in the database, and persistCachedEvents is true. For an existing user, cached holds the
     * processed events already in the database and unprocessed holds the new API events.
     */
    internal data class UserEvents(
        val persistCachedEvents: Boolean,
        val cached: List<EventEntity>,
        val unprocessed: List<EventEntity>,
        val latestFetchedEventTime: Date?
    )

    /**
     * Returns the later of the stored latest event time and every mapped date. For example, with
     * 10:00 stored and events at 09:00 and 11:00, the result is 11:00. It is null only when
     * nothing is stored and the list is empty.
     */
    private fun <T> List<T>.reduceToLatestEventTime(
        userId: String,
        mapper: (T) -> Date
    ): Date? = asSequence()
        .map(mapper)
        .fold(latestFetchedEventTimeRepository.getLatestEventTime(userId)) { acc, date ->
            when {
                // The first date replaces a missing stored time.
                acc == null -> date
                acc < date -> date
                else -> acc
            }
        }

    /**
     * Single.defer builds the API chain only on subscription. All fetched events become cached,
     * and unprocessed stays empty.
     */
    internal fun fetchEventsForNewUser(userId: String, retry: Boolean): Single<UserEvents> =
        Single.defer {
            apiEvents(userId, retry).map { it.map(::mapToEventEntity) }
        }
            .map { UserEvents(true, it, emptyList(), it.reduceToLatestEventTime(userId) { event -> event.time }) }
            .subscribeOn(Schedulers.io())

    /**
     * The dao read completes before the API request, so the filter compares against the stored
     * events as they were at that point.
     */
    internal fun fetchEventsForExistingUser(userId: String, retry: Boolean): Single<UserEvents> =
        eventDao.processedEventsForUser(userId).flatMap { dbEvents ->
            apiEvents(userId, retry).map { it to dbEvents }
        }
            .subscribeOn(Schedulers.io())
            .flatMap { events ->
                Single.just(events)
                    .compose(filterOutKnownEvents())
                    .map {
                        // The latest time is taken over all API responses, including ones dropped
                        // as already known.
                        UserEvents(
                            false,
                            events.second,
                            it.toList(),
                            events.first.reduceToLatestEventTime(userId) { event -> event.time }
                        )
                    }
            }

    /**
     * Runs until the session stream ends, and applies every fetched event to the engine as a side
     * effect.
     */
    internal fun monitor(
        engine: EventSyncEngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable = sessionIdProvider.sessionIdObservable()
        .pairWithPrevious()
        .map { it.second to (it.second.userId != it.first.userId) }
        .switchMap { userIdAndSessionIdAndChanged ->
            val userHasChanged = userIdAndSessionIdAndChanged.second
            // switchMap drops an unfinished fetch when a newer session arrives, so only the latest
            // session reaches the engine.
            val userIdAndSessionId = userIdAndSessionIdAndChanged.first
            // Waits for one value from each of the five sources before the engine is touched.
            Single.zip(
                if (userHasChanged) {
                    fetchEventsForNewUser(userId = userIdAndSessionId.userId, retry = true)
                } else {
                    fetchEventsForExistingUser(userId = userIdAndSessionId.userId, retry = true)
                },
                thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                lookalikeProvider.lookalikeData().firstOrError(),
                networkConnectivityProvider.observable.firstOrError().map {
                    // Any status other than NOT_CONNECTED counts as online for the initialisation
                    // metric.
                    it != NetworkConnectivityProvider.Status.NOT_CONNECTED
                },
                configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit },
                Function5 { userEvents: UserEvents,
                            tpd: Map<String, List<String>>,
                            lookalikes: LookalikeData,
                            isOnline: Boolean,
                            maxCachedEvents: Int ->
                    Tuple7(
                        userIdAndSessionId, userHasChanged, userEvents, tpd, lookalikes,
                        isOnline, maxCachedEvents
                    )
                }
            ).toObservable()
                .distinctUntilChanged()
                .observeOn(engineScheduler.engineScheduler())
                .doOnNext { (userIdAndSessionId, userHasChanged, userEvents, tpd, lookalikes, isOnline, maxCachedEvents) ->
                    val (cached, unprocessed) = userEvents.cached to userEvents.unprocessed

                    // A changed user rebuilds the engine from the full cached history instead of
                    // appending to a session.
                    if (userHasChanged) {
                        // Segments are processed before updateUser, which reads the first segment
                        // state and uses its set only if it belongs to this user; otherwise it
                        // passes an empty set.
                        segmentEventProcessor.processEvents(userIdAndSessionId.userId, cached.asSequence())

                        val pastEvents = cached.asSequence().map { it.mapToEvent() }.toList()

                        logger.d { "EventFetcher - update user (total cached events - ${pastEvents.size})" }

                        // The time spent in updateUser is recorded as the initialisation time
                        // metric.
                        metricTracker.trackTime(
                            {
                                engine.updateUser(
                                    userIdAndSessionId.userId,
                                    userIdAndSessionId.sessionId,
                                    pastEvents,
                                    tpd,
                                    segmentEventProcessor.segmentStateObservable().blockingFirst().toOption()
                                        .filter {
                                            it.first == userIdAndSessionId.userId
                                        }.map {
                                            it.second
                                        }.getOrElse { emptySet() },
                                    lookalikes,
                                    maxCachedEvents
                                )
                            },
                            { duration ->
                                Metric.initialisationTime(duration)
                            }
                        )

                        metricTracker.trackMemory()
                        metricTracker.trackMetric(Metric.initialisation(isOnline))

                        // Cached events are inserted only when they came from the API, because for
                        // an existing user they were read from the database. Each insert passes
                        // maxCachedEvents as the configured cache size limit.
                        if (userEvents.persistCachedEvents) {
                            eventDao.insertEvents(maxCachedEvents, *cached.toTypedArray())
                        }
                        // On the new-user path unprocessed is always empty, so this insert adds no
                        // rows.
                        eventDao.insertEvents(maxCachedEvents, *unprocessed.toTypedArray())
                        // The latest event time is stored only after the engine has the events, so
                        // the next request asks for events after this point.
                        latestFetchedEventTimeRepository.setLatestEventTime(
                            userIdAndSessionId.userId,
                            userEvents.latestFetchedEventTime
                        )
                    } else {
                        // For an unchanged user, only the events that were not already stored go
                        // to the segment processor and the engine.
                        logger.d { "EventFetcher - update session" }
                        segmentEventProcessor.processEvents(userIdAndSessionId.userId, unprocessed.asSequence())
                        engine.updateSession(
                            userIdAndSessionId.userId,
                            userIdAndSessionId.sessionId,
                            unprocessed.map { it.mapToEvent() }
                        )

                        // Storing the new events lets the next existing-user fetch filter them out
                        // as known.
                        eventDao.insertEvents(maxCachedEvents, *unprocessed.toTypedArray())
                        latestFetchedEventTimeRepository.setLatestEventTime(
                            userIdAndSessionId.userId,
                            userEvents.latestFetchedEventTime
                        )
                    }
                }
        }
        .ignoreElements()

    /**
     * Fetches the user's events from the API unless they were fetched within the configured wait time.
     * Any error results in an empty list.
     */
    private fun apiEvents(userId: String, retry: Boolean): Single<List<GetEventResponse>> =
        configProvider.configuration.firstOrError()
            .map { it.syncEventsWaitInSeconds }
            .subscribeOn(Schedulers.io())
            .flatMap { syncEventsWaitInSeconds ->
                if (shouldMakeEventsRequest(userId, syncEventsWaitInSeconds * 1000)) {
                    // The request passes the stored latest event time formatted by DateAdapter, or
                    // null when none is stored.
                    api.getEvents(
                        userId,
                        latestFetchedEventTimeRepository.getLatestEventTime(userId)?.let { DateAdapter.toDateString(it) }
                    )
                        .compose(networkErrorHandler.logError { "Error retrieving events for user $userId" })
                        .printDeveloperMessageOnError(logger, "fetching events")
                        .printDeveloperMessageOnSuccess(logger) { "Fetched events" }
                        .doOnSuccess { updateLastFetchTime(userId) }
                        .run {
                            // With retry set, the request is composed with
                            // networkErrorHandler.retryWhenConnected. Any error that still reaches
                            // onErrorReturn yields an empty list.
                            if (retry) compose(networkErrorHandler.retryWhenConnected()) else this
                        }
                } else {
                    // Inside the wait window no request is made, so both fetch paths see no API
                    // events.
                    Single.just(emptyList())
                }
            }
            .onErrorReturn { emptyList() }

    /**
     * Only one (userId, time) pair is kept. With ("u1", 1000) stored and a 30-second wait (30000
     * ms), the check is true at 31001 and false at 31000. A different user, or no stored pair,
     * always allows the request.
     */
    private fun shouldMakeEventsRequest(userId: String, syncEventsWaitTimeInMillis: Long): Boolean {
        val lastFetchedTime = lastFetchedTimeRepository.get()

        return lastFetchedTime.toOption()
            .filter { it.first == userId }
            .map { it.second + syncEventsWaitTimeInMillis < timeFunc() }
            .getOrElse { true }
    }

    /**
     * A failed store is reported instead of thrown, so a successful fetch still returns its
     * events.
     */
    private fun updateLastFetchTime(userId: String) {
        try {
            lastFetchedTimeRepository.store(userId to timeFunc())
        } catch (e: Exception) {
            errorReporter.report("Unable to persist last event fetch time", e)
        }
    }

    /**
     * An API event is dropped when its id matches the welredorId of any stored event. Each
     * response is checked against the whole stored list.
     */
    private fun filterOutKnownEvents() = SingleTransformer<Pair<List<GetEventResponse>, List<EventEntity>>, Sequence<EventEntity>> { upstream ->
        upstream.map {
            it.first.asSequence()
                .filterNot { getEventResponse ->
                    it.second.any { eventEntity -> eventEntity.welredorId == getEventResponse.id }
                }
                .map { getEventResponse -> mapToEventEntity(getEventResponse) }
        }
    }

    /**
     * Null segments become an empty list and each segment is converted with toString. viewId is
     * stored as visitId, and the response id becomes welredorId, which filterOutKnownEvents
     * matches against.
     */
    private fun mapToEventEntity(response: GetEventResponse) =
        EventEntity(
            userId = response.userId,
            name = response.name,
            time = response.time,
            sessionId = response.sessionId,
            visitId = response.viewId,
            segments = (response.segments ?: emptyList()).map { it.toString() },
            properties = response.properties.orEmpty(),
            welredorId = response.id
        )
}
