/*
 * Drives a script-based event sync engine. run waits a second, then publishes aliases and
 * processes third-party data alongside creating an engine. It then initialises that engine with
 * third-party data, lookalikes and user segments and hands it to the run step. The handle* methods
 * are reactive loops that keep a running engine current. Data changes and script reloads are
 * applied on the engine's own scheduler, while query-state emissions are relayed to
 * queryStatesSubject or persisted through repository on the IO scheduler. repository holds a
 * single user id with that user's query states.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.Tuple7
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.rhinoengine.RhinoEventSyncEngine
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Each step and mapper class used by run is constructed with this instance and reads these
 * collaborators through it.
 */
@Suppress("LongParameterList")
internal class EventSyncManager(
    internal val moshi: Moshi,
    internal val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    internal val sessionIdProvider: SessionIdProvider,
    internal val scriptProvider: ScriptProvider,
    internal val configProvider: ConfigProvider,
    internal val eventFetcher: EventFetcher,
    internal val eventProcessor: EventProcessor,
    internal val segmentEventProcessor: SegmentEventProcessor,
    internal val lookalikeProvider: LookalikeDataProvider,
    internal val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    internal val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    internal val eventDao: EventDao,
    internal val aliasPublisher: AliasPublisher,
    internal val repository: NamedRepositoryAdapter<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    internal val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    internal val networkConnectivityProvider: NetworkConnectivityProvider,
    internal val metricTracker: MetricTracker,
    internal val errorReporter: ErrorReporter,
    internal val logger: Logger,
    internal val engineFactory: EngineImplementationFactory
) : EngineManager {

    /**
     * Consumers get a read-only view, because hide() stops callers from casting back to the
     * subject. Within this class, only handleQueryStatesChange calls onNext on it.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = queryStatesSubject.hide()

    /**
     * The third-party branch is a Completable turned into an observable, so it emits no items,
     * only completion or an error. An error from any merged branch ends the merge and therefore
     * run. Each engine that does arrive is tracked, initialised, measured and run in turn.
     */
    override fun run(): Completable = Observable.timer(1, TimeUnit.SECONDS)
        .flatMapCompletable {
            Observable.merge<EventSyncEngine>(
                aliasPublisher.publishAliases().toObservable(),
                Single.timer(1, TimeUnit.SECONDS)
                    .flatMap(CreateEngineStep(this))
                    .doOnSuccess(LogEngineCreatedStep(this))
                    .toObservable(),
                Single.timer(1, TimeUnit.SECONDS)
                    .flatMapCompletable(ProcessThirdPartyStep(this))
                    .toObservable()
            ).doOnNext { metricTracker.trackMemory() }
                .compose(initializeEngine())
                .doOnNext { trackQueryStateSize() }
                .flatMapCompletable(RunEngineStep(this))
        }
        .subscribeOn(Schedulers.io())

    /**
     * A fresh engine is built on each call, and EventSyncEngine::close is registered as the
     * Single.using disposer. This ties closing to the termination or disposal of this Single.
     */
    internal fun createEngine(): Single<EventSyncEngine> = Single.using(
        {
            RhinoEventSyncEngine(moshi, engineFactory, errorReporter, logger)
        },
        { engine: EventSyncEngine -> Single.just(engine) },
        EventSyncEngine::close
    )

    /**
     * For each incoming engine, InitializeEngineMapper yields that engine along with the
     * third-party map, lookalike data and (user id, segment ids) pair. Because flatMapSingle is
     * used, several engines can initialise at once.
     */
    internal fun initializeEngine(): ObservableTransformer<
        EventSyncEngine,
        Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { obs ->
            obs.flatMapSingle(InitializeEngineMapper(this)).doOnNext(LogEngineInitializedStep(this))
        }

    /**
     * Pairs stored query states with fetched events. If the repository is empty or holds another
     * user, it is overwritten and the new-user fetch is used. For example, with ("u1", states)
     * stored, a call for "u2" stores ("u2", {}) and returns ({}, new-user events). A call for "u1"
     * returns (states, existing-user events) without writing. The store happens as soon as this
     * method is called, not when the Single is subscribed.
     */
    internal fun getEventsAndQueryStatesForUser(currentUserId: String): Single<Pair<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents>> {
        return repository.get()
            .toOption()
            .filter { repoPair -> currentUserId == repoPair.first }
            .fold(
                {
                    repository.store(currentUserId to emptyMap())
                    eventFetcher.fetchEventsForNewUser(currentUserId, false)
                        .map { Pair(emptyMap<String, QueryState.EventSyncQueryState>(), it) }
                },
                {
                    eventFetcher.fetchEventsForExistingUser(currentUserId, false)
                        .map { events -> Pair(it.second, events) }
                }
            )
    }

    /**
     * Nothing passes until all three sources have emitted. With seed (T, L, S), a first combined
     * value equal to (T, L, S) is swallowed by distinctUntilChanged, and skip(1) drops the seed
     * itself. A first value of (T2, L, S) instead reaches EngineDataUpdater on the engine
     * scheduler.
     */
    internal fun handleDataChange(
        engine: EventSyncEngineStateTracker,
        engineScheduler: EngineScheduler,
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        userIdAndSegments: Pair<String, Set<String>>
    ): Completable = Observables.combineLatest(
        thirdPartyDataProcessor.thirdPartyDataObservable(),
        lookalikeProvider.lookalikeData(),
        segmentEventProcessor.segmentStateObservable()
    )
        // the values the engine was initialised with are dropped, only later changes are passed on
        .startWith(Triple(tpd, lookalikes, userIdAndSegments))
        .distinctUntilChanged()
        .skip(1)
        .observeOn(engineScheduler.engineScheduler())
        .doOnNext(EngineDataUpdater(engine)).ignoreElements()

    /**
     * Each query-state emission is moved to the IO thread before being pushed, so observers of
     * queryStatesObservable receive it there.
     */
    internal fun handleQueryStatesChange(queryStateProvider: EventSyncQueryStateProvider): Completable =
        queryStateProvider.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext { status ->
                queryStatesSubject.onNext(status)
            }
            .ignoreElements()

    /**
     * skip(1) ignores the first script the provider emits, so only later scripts trigger a reload.
     * switchMapSingle abandons an unfinished gather when a newer script arrives. Each gather takes
     * the first value of every source. The fetch may reset the repository for a changed user. Its
     * query states are discarded, and the cached events followed by the unprocessed events are
     * passed on.
     */
    internal fun handleScriptChanges(engine: EventSyncEngineStateTracker, engineScheduler: EngineScheduler): Completable =
        scriptProvider.script
            .skip(1)
            .switchMapSingle { script ->
                Singles.zip(
                    sessionIdProvider.sessionIdObservable().firstOrError().flatMap { userIdAndSessionId ->
                        getEventsAndQueryStatesForUser(userIdAndSessionId.userId)
                            .map { (_, userEvents) -> userIdAndSessionId to (userEvents.cached + userEvents.unprocessed).map { it.mapToEvent() } }
                    },
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.observable.map(IsConnected).firstOrError(),
                    configProvider.configuration.map { it.eventsCacheSizeLimit }.firstOrError()
                ) { sessionAndEvents, tpd, lookalikes, isOnline, maxCachedEvents ->
                    Tuple7(
                        script,
                        sessionAndEvents.first,
                        sessionAndEvents.second,
                        tpd,
                        lookalikes,
                        isOnline,
                        maxCachedEvents
                    )
                }
            }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (script, userIdAndSessionId, events, tpd, lookalikes, isOnline, maxCachedEvents) ->
                metricTracker.trackTime(
                    HandleScriptChangesUpdate(engine, userIdAndSessionId, script, this, events, tpd, lookalikes, maxCachedEvents),
                    HandleScriptChangesTimeMetric
                )
                // Recorded after the timed update, once per reloaded script, using the
                // connectivity value read during that script's gather.
                metricTracker.trackMetric(Metric.initialisation(isOnline))
                metricTracker.trackMemory()
            }
            .ignoreElements()

    /**
     * Each emission replaces the stored user and states, and then the new stored size is reported.
     * Both steps run on the IO scheduler.
     */
    internal fun serializeQueryStates(engine: EventSyncQueryStateProvider): Completable =
        engine.queryStatesObservable.observeOn(Schedulers.io())
            .doOnNext {
                repository.store(it)
                trackQueryStateSize()
            }.ignoreElements()

    /**
     * Reports the length of the raw stored string, or 0 when nothing is stored. For example, a
     * 1200-character raw value reports 1200.
     */
    internal fun trackQueryStateSize() {
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(repository.getRaw()?.length ?: 0))
    }

    companion object {
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS = 5_000L
    }
}
