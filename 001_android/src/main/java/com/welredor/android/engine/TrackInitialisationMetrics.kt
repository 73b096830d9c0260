/*
 * Runs the engine's initial script update from a nine-part tuple and records metrics around it.
 * The update is timed through the metric tracker. After that it tracks memory, an initialisation
 * metric carrying the online flag, and the query state size. Finally it writes the fetched events
 * to the event store and saves the user's latest fetched event time.
 */
package com.welredor.android.engine

import arrow.core.Tuple9
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.event.EventFetcher.UserEvents
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.metrics.Metric

internal class TrackInitialisationMetrics(
    private val manager: EventSyncManager,
    private val engine: EventSyncEngine
) : (
    Tuple9<String,
        UserIdAndSessionId,
        Map<String, EventSyncQueryState>,
        UserEvents,
        Map<String, List<String>>,
        LookalikeData,
        Pair<String, Set<String>>,
        Boolean,
        Int
        >
) -> Unit {

    override fun invoke(
        tuple: Tuple9<
            String,
            UserIdAndSessionId,
            Map<String, EventSyncQueryState>,
            UserEvents,
            Map<String, List<String>>,
            LookalikeData,
            Pair<String, Set<String>>,
            Boolean,
            Int
            >
    ) {
        val (
            script,
            userIdAndSessionId,
            queryStates,
            userEvents,
            tpd,
            lookalikes,
            segments,
            isOnline,
            maxCachedEvents) =
            tuple
        // UpdateEngineScript runs inside trackTime, and the measured time becomes an
        // initialisation-time metric through InitializeEngineTimeMetric.
        manager.metricTracker.trackTime(
            UpdateEngineScript(
                userIdAndSessionId,
                userEvents,
                segments,
                engine,
                script,
                queryStates,
                tpd,
                lookalikes,
                maxCachedEvents
            ),
            InitializeEngineTimeMetric
        )
        manager.metricTracker.trackMemory()
        manager.metricTracker.trackMetric(Metric.initialisation(isOnline))
        manager.trackQueryStateSize()
        // Cached events are written back only when the fetch result sets persistCachedEvents.
        // Unprocessed events are always inserted, and both inserts receive maxCachedEvents.
        if (userEvents.persistCachedEvents) {
            manager.eventDao.insertEvents(maxCachedEvents, *userEvents.cached.toTypedArray())
        }

        manager.eventDao.insertEvents(maxCachedEvents, *userEvents.unprocessed.toTypedArray())
        // Saved for this user id after the events are inserted, using the latest event time
        // reported by the fetch.
        manager.latestFetchedEventTimeRepository.setLatestEventTime(
            userIdAndSessionId.userId,
            userEvents.latestFetchedEventTime
        )
    }
}
