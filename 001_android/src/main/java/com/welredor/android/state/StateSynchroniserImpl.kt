/*
 * Turns each emitted user and query-state map into a state delta, sends it to the state API and
 * applies whatever comes back. The query states are combined with the latest configuration,
 * matched with the last persisted state for the same user and then debounced. The delta is
 * computed and the response applied on the engine scheduler, while network calls and storage run
 * on the io scheduler. After a response, the repository holds the new offset and the query state
 * that was sent, so the next delta is computed from it. Errors are logged and then swallowed, so
 * the returned Completable completes instead of failing.
 */
package com.welredor.android.state

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.Tuple4
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.StateSyncEngineStateTracker
import com.welredor.android.engine.StateSyncQueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class StateSynchroniserImpl(
    private val lastSentStateRepository: NamedRepositoryAdapter<PersistedState>,
    private val externalStateRepository: NamedRepositoryAdapter<Pair<String, String>>,
    private val deviceIdProvider: DeviceIdProvider,
    private val configProvider: ConfigProvider,
    private val api: QueryStateApi,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTracker,
    private val currentTimeFunction: () -> Long
) : StateSynchroniser {

    override fun synchronise(
        stateSyncEngine: StateSyncEngineStateTracker,
        queryStateProvider: StateSyncQueryStateProvider,
        engineScheduler: EngineScheduler
    ): Completable {
        // Shared by all emissions of this subscription and starting at 0, so the first delta
        // counts as past the wait. It is only updated once a send result comes back.
        var lastFetchedUnseenEventsTime = 0L
        return queryStateWithLastSentAndConfig(queryStateProvider)
            .flatMapCompletable { (queryState, lastSentState, config, userHasChanged) ->

                val delta = Single.fromCallable {
                    // Times the delta calculation under the calculateDelta metric on the engine
                    // scheduler.
                    metricTracker.trackTime(
                        { stateSyncEngine.calculateDelta(queryState, lastSentState.state) },
                        Metric.Companion::calculateDelta
                    )
                }.subscribeOn(engineScheduler.engineScheduler())

                delta.flatMap { calculatedDelta ->
                    val timeNowInMillis = currentTimeFunction()

                    // For example, with a last fetch at 10_000 ms and a 30 s wait, the wait has
                    // passed once the current time reaches 40_000 ms.
                    val waitHasPassed =
                        (lastFetchedUnseenEventsTime + (config.stateSyncFetchUnseenWaitInSeconds * 1000L)) <= timeNowInMillis
                    val newLastFetchedUnseenEventsTime =
                        if (waitHasPassed) {
                            timeNowInMillis
                        } else lastFetchedUnseenEventsTime

                    // Unseen events are fetched on a user change and each time the wait has passed.
                    sendStateDelta(calculatedDelta, lastSentState, userHasChanged || waitHasPassed)
                        .map { it to newLastFetchedUnseenEventsTime }
                }
                    .flatMapCompletable { (response, newlastFetchedUnseenEventsTime) ->
                        lastFetchedUnseenEventsTime = newlastFetchedUnseenEventsTime
                        // None means nothing was sent, so the offset stays the same and only the
                        // query state is stored.
                        when (response) {
                            is None -> handleEmptyResponse(lastSentState, queryState)
                            is Some -> handleResponse(
                                stateSyncEngine,
                                engineScheduler,
                                lastSentState.userId,
                                queryState,
                                response.t
                            )
                        }
                    }
            }
            .compose(networkErrorHandler.logErrorCompletable(true) { "Error synchronising state" })
            .onErrorComplete()
    }

    private fun queryStateWithLastSentAndConfig(
        queryStateProvider: StateSyncQueryStateProvider
    ): Observable<Tuple4<Map<String, QueryState.StateSyncQueryState>, PersistedState, SdkConfiguration, Boolean>> {
        // provide default offset 0L

        var lastUserId: String? = null

        // withLatestFrom emits nothing for query states that arrive before configuration has
        // emitted at least once.
        return queryStateProvider.queryStatesObservable
            .withLatestFrom(
                configProvider.configuration,
                BiFunction { a: Pair<String, Map<String, QueryState.StateSyncQueryState>>, b: SdkConfiguration -> Pair(a, b) }
            )
            .map { (userIdAndQueryStates, config) ->
                val (userId, queryState) = userIdAndQueryStates
                // A stored state for another user is ignored, so a user switch falls back to
                // offset 0 and an empty state.
                val persistedState = lastSentStateRepository.get()
                    .toOption()
                    .filter { it.userId == userId }

                // lastUserId starts as null, so the first emission always counts as a user change.
                val userIdHasChanged = userId != lastUserId
                lastUserId = userId
                Tuple4(queryState, persistedState.getOrElse { PersistedState(userId, 0L, emptyMap()) }, config, userIdHasChanged)
            }
            .debounce { (_, _, config, hasUserIdChanged) ->

                val debounce = if (hasUserIdChanged) 0L
                else config.stateSyncDebounceInSeconds.toLong()
                // A user change gets a zero timer and passes almost at once. Otherwise any newer
                // emission within the configured seconds replaces this one.
                Observable.timer(debounce, TimeUnit.SECONDS)
            }
    }

    internal fun sendStateDelta(
        delta: String,
        lastSentState: PersistedState,
        fetchUnseenEvents: Boolean
    ): Single<Option<StateResponse>> =
        if (!fetchUnseenEvents && delta == "{}") {
            // An empty "{}" delta skips the network call unless unseen events are wanted, and the
            // result is an empty Option.
            Single.just(Option.empty<StateResponse>())
        } else {
            // The request carries the stored user id, the device id, the delta and the last stored
            // offset. It is retried through the error handler's retryWhenConnected.
            api.synchroniseState(
                StateBody(
                    lastSentState.userId,
                    deviceIdProvider.deviceId.value,
                    delta,
                    lastSentState.offset
                ), fetchUnseenEvents
            )
                .compose(networkErrorHandler.retryWhenConnected())
        }
            .subscribeOn(Schedulers.io())

    internal fun handleResponse(
        stateSyncEngine: StateSyncEngineStateTracker,
        engineScheduler: EngineScheduler,
        userId: String,
        queryState: Map<String, QueryState.StateSyncQueryState>,
        response: StateResponse
    ): Completable =
        Single.fromCallable {
            // Storing the new offset with the sent query state means the next delta is calculated
            // against what was just sent.
            lastSentStateRepository.store(PersistedState(userId, response.stateOffset, queryState))
            // Whatever updateExternalState returns is stored on the io scheduler, paired with the
            // user id.
            metricTracker.trackTime(
                { stateSyncEngine.updateExternalState(response.state) },
                Metric.Companion::updateExternal
            )
        }
            .subscribeOn(engineScheduler.engineScheduler())
            .observeOn(Schedulers.io())
            .doOnSuccess { externalStateRepository.store(userId to it) }
            .ignoreElement()

    internal fun handleEmptyResponse(
        lastSentState: PersistedState,
        queryState: Map<String, QueryState.StateSyncQueryState>
    ): Completable =
        Completable.fromAction {
            // Keeps the previous user id and offset but replaces the stored state with the current
            // query state.
            lastSentStateRepository.store(PersistedState(lastSentState.userId, lastSentState.offset, queryState))
        }
            .subscribeOn(Schedulers.io())
}
