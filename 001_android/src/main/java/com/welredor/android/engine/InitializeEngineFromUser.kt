/*
 * Loads everything one user's engine start needs at the same time, then creates and starts the
 * engine on the engine's own scheduler. Six Singles are zipped: script, stored events and query
 * states, third-party data, lookalikes, connectivity and the event cache size limit.
 * InitializeEngineZip folds them, together with the user and session pair, into one Tuple10. The
 * success side effect then branches on the query state. A Right value is loaded as it is. A Left
 * value is converted, the new states are persisted and the listed events are deleted, all before
 * start. The whole setup is timed, then memory, connectivity and query state size metrics are
 * recorded.
 */
package com.welredor.android.engine

import arrow.core.Either
import arrow.core.Tuple10
import arrow.core.Tuple4
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.metrics.Metric
import io.reactivex.Single
import io.reactivex.SingleSource

/**
 * Kept as a function object so it can be handed straight to flatMap; each call serves a single
 * UserIdAndSessionId.
 */
internal class InitializeEngineFromUser(
    private val manager: StateSyncManager,
    private val engine: StateSyncEngine
) : Function1<UserIdAndSessionId, SingleSource<out Tuple10<String, UserIdAndSessionId, Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>>> {

    /**
     * Single.zip waits for all six sources. If any of them errors, for example because a
     * firstOrError stream completed empty, the result errors and none of the engine work in
     * doOnSuccess runs.
     */
    @Suppress("ComplexMethod", "LongMethod")
    override fun invoke(
        userIdAndSessionId: UserIdAndSessionId
    ): SingleSource<
            out Tuple10<String, UserIdAndSessionId, Either<Map<String, QueryState.EventSyncQueryState>,
                    Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>,
                    Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>
            > = Single.zip(
        manager.scriptProvider.script
            .firstOrError()
            .printDeveloperMessageOnError(manager.logger, "fetching script")
            .printDeveloperMessageOnSuccess(manager.logger) { "Fetched script" },
        manager.getEventsAndQueryStatesForUser(userIdAndSessionId.userId)
            .doOnSuccess(EventsAndStatesLoader(manager, userIdAndSessionId))
            .flatMap(StatesToSingle(manager)),
        manager.thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
        manager.lookalikeProvider.lookalikeData().firstOrError(),
        manager.networkConnectivityProvider.observable.firstOrError().map(IsConnected),
        manager.configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit },
        InitializeEngineZip<
                String,
                Tuple4<Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>,
                        List<EventEntity>, List<Long>, Pair<String, Set<String>>>,
                Map<String, List<String>>,
                LookalikeData,
                Boolean,
                Int,
                Tuple10<String, UserIdAndSessionId, Either<Map<String, QueryState.EventSyncQueryState>,
                        Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>,
                        Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>
                >(userIdAndSessionId)
    ).observeOn(engine.engineScheduler())
        .doOnSuccess { (script, userIdAndSessionId, queryStates, userEvents, idsToDelete, tpd, lookalikes, segments, isOnline, maxCachedEvents) ->
            manager.metricTracker.trackTime(
                func = {
                    engine.create(script)
                    engine.setEventsCache(userEvents.map(EventEntity::mapToEvent))

                    when (queryStates) {
                        is Either.Right -> {
                            // The internal state is already in state-sync form, so it is loaded
                            // directly. Start then receives the external state the manager already
                            // holds for this user instead of a freshly computed one.
                            engine.updateInternalState(queryStates.b).run {
                                engine.start(
                                    userIdAndSessionId.userId,
                                    userIdAndSessionId.sessionId,
                                    tpd,
                                    segments.second,
                                    lookalikes,
                                    manager.getExternalState(userIdAndSessionId.userId)
                                )
                            }
                        }
                        is Either.Left -> {
                            // Left holds event-sync states that must be converted first. With the
                            // native engine, NativeInitialisation yields the new internal and
                            // external pair in a single timed step.
                            if (manager.useNativeEngine) {
                                val (internalState, externalState) = manager.metricTracker.trackTime(
                                    NativeInitialisation(engine),
                                    InitialisationMetric
                                )

                                // persist new versions of both states
                                manager.legacyStateSynchroniser.postLegacyState(
                                    userId = userIdAndSessionId.userId,
                                    legacyState = externalState
                                )
                                // Both new states are written, keyed by user id, before any legacy
                                // data is removed.
                                manager.externalStateRepository.store(userIdAndSessionId.userId to externalState)
                                manager.queryStateRepository.store(userIdAndSessionId.userId to internalState)

                                // delete events by id & clear the legacy query states
                                manager.eventDao.deleteIds(idsToDelete)
                                // Listed events are deleted and the legacy query state store is
                                // reset to null only after the new states have been persisted.
                                manager.legacyQueryStateRepository.store(null)

                                // update the state in the engine
                                engine.updateInternalState(internalState)
                                // Called with evaluate set to false and the current device id. Its
                                // return value becomes the receiver of run, and start receives it
                                // as this.
                                engine
                                    .updateExternalState(
                                        externalState,
                                        evaluate = false,
                                        userId = userIdAndSessionId.userId,
                                        deviceId = manager.deviceIdProvider.deviceId.value
                                    )
                                    .run {
                                        engine.start(
                                            userIdAndSessionId.userId,
                                            userIdAndSessionId.sessionId,
                                            tpd,
                                            segments.second,
                                            lookalikes,
                                            this
                                        )
                                    }
                            } else {
                                // Without the native engine, the engine first runs legacy
                                // initialisation over the event-sync states and then a legacy
                                // start. Each of these steps is timed under its own metric.
                                manager.metricTracker.trackTime(
                                    func = LegacyInitialisation(
                                        engine,
                                        queryStates.a
                                    ),
                                    create = LegacyInitialisationMetric(Metric)
                                )
                                // Unlike the other start calls, LegacyStart receives the whole
                                // segments pair rather than only its set.
                                manager.metricTracker.trackTime(
                                    func = LegacyStart(
                                        engine,
                                        userIdAndSessionId,
                                        tpd,
                                        segments,
                                        lookalikes
                                    ),
                                    create = LegacyStartMetric(Metric)
                                )

                                // After the legacy start, FallbackInitialisation reads the
                                // internal and external states back out of the engine. From here
                                // the steps mirror the native branch: persist, delete, update,
                                // then start again.
                                val (internalState, externalState) = manager.metricTracker.trackTime(
                                    FallbackInitialisation(engine),
                                    FallbackInitialisationMetric(Metric)
                                )

                                // persist new versions of both states
                                manager.legacyStateSynchroniser.postLegacyState(
                                    userId = userIdAndSessionId.userId,
                                    legacyState = externalState
                                )
                                manager.externalStateRepository.store(userIdAndSessionId.userId to externalState)
                                manager.queryStateRepository.store(userIdAndSessionId.userId to internalState)

                                // delete events by id & clear the legacy query states
                                manager.eventDao.deleteIds(idsToDelete)
                                manager.legacyQueryStateRepository.store(null)

                                // update the state in the engine
                                engine.updateInternalState(internalState)
                                engine
                                    .updateExternalState(
                                        externalState,
                                        evaluate = false,
                                        userId = userIdAndSessionId.userId,
                                        deviceId = manager.deviceIdProvider.deviceId.value
                                    )
                                    .run {
                                        engine.start(
                                            userIdAndSessionId.userId,
                                            userIdAndSessionId.sessionId,
                                            tpd,
                                            segments.second,
                                            lookalikes,
                                            this
                                        )
                                    }
                            }
                        }
                    }
                },
                create = { Metric.initialisationTime(it) }
            )
            // These calls follow the timed block on every success path, whichever branch ran.
            manager.metricTracker.trackMemory()
            // isOnline comes from the first connectivity value, mapped through IsConnected.
            manager.metricTracker.trackMetric(Metric.initialisation(isOnline))
            manager.trackQueryStateSize()
        }
}
