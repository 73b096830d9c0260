/*
 * Keeps the latest user-and-segments pair from a segments stream and turns each tracked
 * third-party data map into stored events. process seeds the cohorts subject and forwards every
 * later segments emission into it. track reads the current session and the cache-size limit,
 * builds one event per data provider and inserts them on the IO scheduler. It also republishes the
 * raw map on a separate subject. The two paths share only the cohorts subject, which track filters
 * by the session's user id.
 */
package com.welredor.android.thirdparty

import android.annotation.SuppressLint
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.QuerySegmentsProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Date

internal class ThirdPartyDataEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) : ThirdPartyDataEventProcessor, ThirdPartyDataTracker {
    /**
     * Every map passed to track is emitted here; as a PublishSubject it replays nothing to late
     * subscribers.
     */
    private val thirdPartyDataRelay: PublishSubject<Map<String, List<String>>> = PublishSubject.create()
    /**
     * Holds only the latest pair, whose first element is matched against a user id in track, and
     * replays it to each new subscriber.
     */
    private val cohortsRelay: BehaviorSubject<Pair<String, List<String>>> = BehaviorSubject.create()

    override fun process(initialQuerySegments: Pair<String, List<String>>, querySegmentsProvider: QuerySegmentsProvider): Completable {
        // The initial pair is pushed as soon as process is called, before the returned Completable
        // is subscribed.
        cohortsRelay.onNext(initialQuerySegments)
        return querySegmentsProvider.querySegmentsObservable()
            .doOnNext {
                cohortsRelay.onNext(it)
            }
            .ignoreElements()
    }

    /**
     * Returns at once; persistence runs asynchronously and its failures go only to the error
     * reporter.
     */
    @SuppressLint("CheckResult")
    override fun track(thirdPartyData: Map<String, List<String>>) {
        // Takes the first session value paired with the first cache limit; firstOrError errors if
        // either stream completes without emitting.
        Observables.zip(sessionIdProvider.sessionIdObservable(), configProvider.configuration.map { it.eventsCacheSizeLimit })
            .firstOrError()
            .flatMap {
                val (userIdAndSessionId, limit) = it

                // Segments of the current user, or none if none are known yet
                cohortsRelay
                    .filter { it.first == userIdAndSessionId.userId }
                    .map { it.second }
                    .first(emptyList())
                    .map { mapToThirdPartyEvents(thirdPartyData) }
                    .flatMap { sessionAndEvents -> Single.fromCallable { eventDao.insertEvents(limit, *sessionAndEvents.toTypedArray()) } }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { errorReporter.report("Cannot persist third party data event", it) },
                onSuccess = {}
            )

        // Runs right after scheduling the insert, so subscribers may see the map before it is
        // persisted.
        thirdPartyDataRelay.onNext(thirdPartyData)
    }

    /**
     * For example {"a": ["x"], "b": []} yields two events, with data_provider "a" and "b"; user,
     * session and visit stay null and each time is taken at mapping.
     */
    private fun mapToThirdPartyEvents(thirdPartyData: Map<String, List<String>>): List<EventEntity> {
        return thirdPartyData.entries.map { (thirdPartyId, segments) ->
            EventEntity(
                userId = null,
                name = EVENT_NAME,
                time = Date(System.currentTimeMillis()),
                sessionId = null,
                visitId = null,
                segments = emptyList(),
                properties = mapOf(
                    DATA_PROVIDER to thirdPartyId,
                    SEGMENTS to segments,
                    "client" to clientContextProvider.clientInfo()
                ),
                welredorId = "UNPUBLISHED"
            )
        }
    }

    companion object {
        const val EVENT_NAME = "ThirdPartySegments"
        const val DATA_PROVIDER = "data_provider"
        const val SEGMENTS = "segments"
    }
}
