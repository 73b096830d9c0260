/*
 * Builds a script-driven state-sync engine, initialises it for the current session, and keeps it
 * fed as its inputs change, all from one Completable returned by run. run waits one second, then
 * creates the engine, publishes aliases and processes third-party data in parallel, and passes
 * only the engine into initializeEngine and then EngineSetup. The handle* methods are long-lived
 * streams that each push one kind of change (data, script, session, query states) onto the engine
 * scheduler or into queryStatesSubject. Query states are also stored in queryStateRepository, and
 * their stored size is reported to metricTracker after initialisation and on each store.
 */
package com.welredor.android.engine

import arrow.core.Either
import arrow.core.Tuple4
import arrow.core.Tuple5
import arrow.core.Tuple6
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.pairWithPrevious
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.Platform
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.rhinoengine.NativeStateSyncEngine
import com.welredor.android.rhinoengine.RhinoStateSyncEngine
import com.welredor.android.state.LegacyStateSynchroniser
import com.welredor.android.state.StateSynchroniser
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
import kotlin.Pair
import kotlin.Triple

/**
 * Holds no mutable fields of its own; the only shared state it writes is queryStatesSubject and
 * the three repositories, so every handler's effect goes through those or through the engine
 * passed in.
 */
internal class StateSyncManager(
    internal val moshi: Moshi,
    internal val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    internal val sessionIdProvider: SessionIdProvider,
    internal val scriptProvider: ScriptProvider,
    internal val configProvider: ConfigProvider,
    internal val stateSynchroniser: StateSynchroniser,
    internal val legacyStateSynchroniser: LegacyStateSynchroniser,
    internal val eventProcessor: EventProcessor,
    internal val segmentEventProcessor: SegmentEventProcessor,
    internal val lookalikeProvider: LookalikeDataProvider,
    internal val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    internal val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    internal val eventDao: EventDao,
    internal val aliasPublisher: AliasPublisher,
    internal val queryStateRepository: NamedRepositoryAdapter<Pair<String, Map<String, QueryState.StateSyncQueryState>>>,
    internal val legacyQueryStateRepository: NamedRepositoryAdapter<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    internal val externalStateRepository: NamedRepositoryAdapter<Pair<String, String>>,
    internal val networkConnectivityProvider: NetworkConnectivityProvider,
    internal val metricTracker: MetricTracker,
    internal val errorReporter: ErrorReporter,
    internal val logger: Logger,
    internal val engineFactory: EngineImplementationFactory,
    internal val deviceIdProvider: DeviceIdProvider,
    internal val optimisedRhinoChance: Int,
    internal val useNativeEngine: Boolean
) : EngineManager {

    // We hide the subject as we don't want anything casting this to a subject as then they could emit values
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = queryStatesSubject.hide()

    // The returned Completable fails if any merged source fails, including alias publishing. All
    // work is subscribed on the io scheduler.
    override fun run(): Completable {
        // The outer timer fires once after one second, so nothing below starts until then, and the
        // whole chain runs a single time per subscription.
        return Observable.timer(1, TimeUnit.SECONDS)
            .flatMapCompletable {
                // Only the engine branch yields items; the third-party branch ends in a
                // Completable and adds no items. The doOnNext and compose steps below therefore
                // run once per created engine, not per merged source.
                Observable.merge(
                    aliasPublisher.publishAliases().toObservable(),
                    Single.timer(1, TimeUnit.SECONDS)
                        .flatMap(RunEngineCreate(this))
                        .doOnSuccess(LogEngineCreated(this))
                        .toObservable(),
                    // The engine's initialisation waits for the first third-party data.
                    Single.timer(1, TimeUnit.SECONDS)
                        .flatMapCompletable(ProcessThirdPartyData(this))
                        .toObservable()
                )
                    .doOnNext { metricTracker.trackMemory() }
                    .compose(initializeEngine())
                    .doOnNext { trackQueryStateSize() }
                    .flatMapCompletable(EngineSetup(this))
            }
            .subscribeOn(Schedulers.io())
    }

    // Single.using creates the engine as its resource and calls close() on it as its disposer, so
    // release is tied to this Single rather than to the code that receives the engine.
    internal fun createEngine(): Single<StateSyncEngine> =
        Single.using(
            {
                // The flag picks the implementation. The native engine receives the factory's
                // engineTracker, while the Rhino engine receives optimisedRhinoChance instead.
                if (useNativeEngine) {
                    NativeStateSyncEngine(moshi, engineFactory, errorReporter, logger, engineFactory.engineTracker)
                } else {
                    RhinoStateSyncEngine(moshi, engineFactory, errorReporter, logger, optimisedRhinoChance)
                }
            },
            { Single.just(it) },
            {
                it.close()
            }
        )

    // Each upstream engine is turned into a Tuple4 of the engine, third-party data, lookalike data
    // and the user id with its segments, and is logged after initialisation. flatMapSingle lets
    // several engines initialise concurrently if more than one arrives.
    @Suppress("LongMethod")
    internal fun initializeEngine(): ObservableTransformer<StateSyncEngine, Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { upstream ->
            upstream.flatMapSingle(InitializeEngineFromSession(this)).doOnNext(LogEngineInitialized(this))
        }

    // Reads properties["client"]["type"]; a missing or non-map client gives a null os, which fails
    // the check unless some Platform nameString equals null.
    internal fun isAndroidEvent(event: EventEntity): Boolean {
        val os = (event.properties["client"] as? Map<*, *>)?.get("type")
        // Checks against every Platform value's nameString, not one specific value. The list is
        // rebuilt on each call.
        val osNames = Platform.values().map { it.nameString }
        return osNames.contains(os)
    }

    // Left carries legacy event-sync query states and Right carries state-sync ones. For the Left
    // case, events are split so that those failing isAndroidEvent are returned only as ids in the
    // third element. Example: events A (client.type is a platform name) and B (no client) give
    // Triple(Left(states), [A], [B.id]); for Right, all events come back and the id list is empty.
    internal fun getEventsAndQueryStatesForUser(
        currentUserId: String
    ): Single<Triple<Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>>> =
        Single
            .fromCallable {
                // Legacy states win whenever they exist for currentUserId. The Option is empty
                // when nothing is stored or the stored user differs, and only then is the toEither
                // fallback evaluated. swap puts the legacy map on the Left.
                legacyQueryStateRepository
                    .get()
                    .toOption()
                    .mapNotNull { (userId, legacyQueryStates) -> legacyQueryStates.takeIf { userId == currentUserId } }
                    .toEither {
                        // The fallback yields an empty map when no state-sync entry exists or it
                        // belongs to another user, so the Right case never carries null.
                        queryStateRepository
                            .get()
                            ?.takeIf { it.first == currentUserId }
                            ?.second
                            ?.filterNonBooleanResults()
                            ?: emptyMap()
                    }
                    .swap()
            }
            .flatMap { eventOrStateQueries ->
                when (eventOrStateQueries) {
                    is Either.Right ->
                        eventDao
                            .processedEventsForUser(currentUserId)
                            .map { Triple(eventOrStateQueries, it, emptyList<Long>()) }
                    is Either.Left ->
                        eventDao
                            .processedEventsForUser(currentUserId)
                            .map { events -> events.partition { isAndroidEvent(it) } }
                            .map { (androidEvents, otherEvents) ->
                                Triple(eventOrStateQueries, androidEvents, otherEvents.map { it.id })
                            }
                }
            }

    // Keeps only the query states whose result holds a single boolean value
    internal fun Map<String, QueryState.StateSyncQueryState>.filterNonBooleanResults(): Map<String, QueryState.StateSyncQueryState> =
        filterValues { state ->
            state.result.size == 1 && state.result.values.any { it is Boolean }
        }

    // On any data change - tpd, lookalikes, segmentSync - forward to engine
    internal fun handleDataChange(
        engine: StateSyncEngineStateTracker,
        engineScheduler: EngineScheduler,
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        userIdAndSegments: Pair<String, Set<String>>
    ): Completable =
        Observables
            .combineLatest(
                thirdPartyDataProcessor.thirdPartyDataObservable(),
                lookalikeProvider.lookalikeData(),
                segmentEventProcessor.segmentStateObservable()
            )
            .startWith(Triple(tpd, lookalikes, userIdAndSegments))
            .distinctUntilChanged()
            .skip(1)
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext(UpdateEngineData(engine))
            .ignoreElements()

    // Every query-state map the engine emits is republished on the io scheduler through
    // queryStatesSubject, which backs queryStatesObservable.
    internal fun handleQueryStatesChange(
        queryStateProvider: StateSyncQueryStateProvider
    ): Completable =
        queryStateProvider
            .queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(it) }
            .ignoreElements()

    // The first script emission is skipped, so only later scripts reach the engine.
    // switchMapSingle drops an unfinished gather when a newer script arrives. Each gather takes
    // the first session, that user's processed events that pass isAndroidEvent mapped to Event,
    // the first third-party data, the lookalike data and the connectivity state. The engine is
    // then restarted on the engine scheduler, with the time measured under
    // HandleScriptChangesTimeMetric.
    internal fun handleScriptChanges(
        engine: StateSyncEngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable =
        scriptProvider
            .script
            .skip(1)
            .switchMapSingle { script ->
                Singles.zip(
                    sessionIdProvider
                        .sessionIdObservable()
                        .firstOrError()
                        .flatMap { userIdAndSessionId ->
                            eventDao
                                .processedEventsForUser(userIdAndSessionId.userId)
                                .map { entities ->
                                    userIdAndSessionId to entities
                                        .filter { isAndroidEvent(it) }
                                        .map { it.mapToEvent() }
                                }
                        },
                    thirdPartyDataProcessor
                        .thirdPartyDataObservable()
                        .firstOrError(),
                    lookalikeProvider
                        .lookalikeData()
                        .firstOrError(),
                    networkConnectivityProvider
                        .observable
                        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                        .firstOrError()
                ) { (userIdAndSessionId, events), thirdPartyData, lookalikeData, isOnline ->
                    Tuple6(script, userIdAndSessionId, events, thirdPartyData, lookalikeData, isOnline)
                }
            }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (script, userIdAndSessionId, events, thirdPartyData, lookalikeData, isOnline) ->
                metricTracker.trackTime(
                    ScriptStateStarter(engine, script, events, this, userIdAndSessionId, thirdPartyData, lookalikeData),
                    HandleScriptChangesTimeMetric
                )

                // isOnline is true for every connectivity status except NOT_CONNECTED, so the
                // initialisation metric counts unknown or limited states as online.
                metricTracker.trackMetric(Metric.initialisation(isOnline))
                // Recorded after the restart, so memory use reflects the engine with the new
                // script loaded.
                metricTracker.trackMemory()
            }
            .ignoreElements()

    // identityChanged compares user ids only, so a new session for the same user gives false. A
    // null previous value makes it true. switchMap cancels the pending zip when a newer session
    // arrives, so the handler sees only the latest session's inputs, together with the first
    // third-party data, lookalike data and online flag.
    internal fun handleIdentityAndSessionChanges(
        engine: StateSyncEngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable =
        sessionIdProvider
            .sessionIdObservable()
            .pairWithPrevious()
            .map { (previous, current) ->
                current to (previous?.userId != current.userId)
            }
            .switchMap { (userIdAndSessionId, identityChanged) ->
                Singles.zip(
                    thirdPartyDataProcessor
                        .thirdPartyDataObservable()
                        .firstOrError(),
                    lookalikeProvider
                        .lookalikeData()
                        .firstOrError(),
                    networkConnectivityProvider
                        .observable
                        .firstOrError()
                        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                ) { t1, t2, t3 -> Tuple5(userIdAndSessionId, identityChanged, t1, t2, t3) }
                    .toObservable()
                    .distinctUntilChanged()
                    .observeOn(engineScheduler.engineScheduler())
                    .doOnNext(StateSyncIdentityChangeHandler(this, engine))
            }
            .ignoreElements()

    // Returns an empty JSON object when nothing is stored or the stored value belongs to another
    // user.
    internal fun getExternalState(userId: String) =
        externalStateRepository
            .get()
            .toOption()
            .filter { it.first == userId }
            .map { it.second }
            .getOrElse(EmptyJsonString)

    // Unlike handleQueryStatesChange, this persists each emitted map and does not republish it.
    internal fun serializeQueryStates(engine: StateSyncQueryStateProvider): Completable {
        // Storage and the size metric run on the io scheduler, keeping repository writes off the
        // engine's thread.
        return engine.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext {
                // The store happens before trackQueryStateSize, so the reported size is that of
                // the value just written.
                queryStateRepository.store(it)
                trackQueryStateSize()
            }
            .ignoreElements()
    }

    // Reports the length of the raw stored string from getRaw, or 0 when getRaw returns null; for
    // example, a 120-character stored value reports 120.
    internal fun trackQueryStateSize() {
        val raw = queryStateRepository.getRaw()
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(raw?.length ?: 0))
    }

    companion object {
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS = 5_000L
    }
}
