/*
 * Builds and wires the SDK's running components from injected platform, network, storage and
 * configuration pieces, then starts them through initialise(). Nearly every collaborator is a lazy
 * property, so a component is created on first read, and creation order follows whichever property
 * is touched first; the repository adapter factory, for instance, builds the error reporter before
 * anything that stores data. The sync engine is chosen once per instance, between state sync and
 * event sync, from stored query state and a per-device random draw. initialise() forces the
 * engine, starts error publishing in a coroutine scope owned by this instance and combines the
 * long-running Completables of the engine, trackers, publishers and providers. Disposing that
 * Completable cancels this scope and the child scopes built from it, while scopes made as direct
 * children of the SDK scope keep running.
 */
package com.welredor.android.internal

import java.util.UUID
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import arrow.core.None
import arrow.core.Some
import arrow.core.toOption
import com.welredor.android.EventTrackerImpl
import com.welredor.android.TriggersProviderImpl
import com.welredor.android.activations.ActivationsProvider
import com.welredor.android.activations.ActivationsProviderImpl
import com.welredor.android.classificationmodels.ClmActivationsProvider
import com.welredor.android.classificationmodels.ClmCohortsProvider
import com.welredor.android.classificationmodels.ClmProvider
import com.welredor.android.classificationmodels.NoOpClmProvider
import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.common.Completables
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryKey
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.context.PlatformProvider
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.DeviceIdProviderImpl
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EngineManager
import com.welredor.android.engine.EventSyncManager
import com.welredor.android.engine.ScriptProviderImpl
import com.welredor.android.engine.StateSyncManager
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventAggregator
import com.welredor.android.event.EventAggregatorImpl
import com.welredor.android.event.EventEnricherImpl
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.ProcessedEventHandlerImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.WatsonInformationProvider
import com.welredor.android.event.WatsonInformationProviderImpl
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.WatsonApi
import com.welredor.android.identify.AliasExpiryHandler
import com.welredor.android.identify.AliasProviderService
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorageImpl
import com.welredor.android.identify.UserIdProviderImpl
import com.welredor.android.identify.UserIdStorage
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.errorreporting.ErrorPublisher
import com.welredor.android.internal.errorreporting.ErrorRecorder
import com.welredor.android.internal.errorreporting.ErrorRecorderImpl
import com.welredor.android.internal.errorreporting.ErrorReporterImpl
import com.welredor.android.internal.errorreporting.api.ErrorsApi
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricPublisher
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.metrics.MetricUpdater
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.state.LegacyStateSynchroniserImpl
import com.welredor.android.state.StateSynchroniserImpl
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProviderImpl
import com.welredor.android.thirdparty.ThirdPartyDataUsagePublisher
import com.welredor.android.thirdparty.ThirdPartyDataUsageRecorder
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.event.GeoInformationProviderImpl
import io.reactivex.Observable
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import retrofit2.Retrofit

private const val CONFIG_FF_TIMEOUT_MS: Long = 3000

/**
 * Returns a new random UUID string on every call. It is passed by reference as the generator for
 * user, session and device ids, so each generator call yields a fresh value rather than one shared
 * string.
 */
internal fun randomUUIDString(): String = UUID.randomUUID().toString()

/**
 * One instance owns one running object graph. eventSyncMigrationChance and
 * nativeSegmentationChance are compared below with draws from 1 to 100, so they act as
 * percentages: 25 selects about a quarter of devices, 0 or less selects none and 100 or more
 * selects all. optimisedRhinoChance is only passed on to the state sync manager.
 */
internal class RunningDependencies(
    internal val workspaceId: String,
    private val context: Context,
    private val apiRetrofit: Retrofit,
    private val cachedApiRetrofit: Retrofit,
    private val cdnRetrofit: Retrofit,
    internal val cdnRetrofitBuilder: Retrofit.Builder,
    private val moshi: Moshi,
    val configProvider: ConfigProvider,
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val repository: Repository,
    private val database: WelredorDb,
    private val metricUpdater: MetricUpdater,
    private val aliasProviders: List<AliasProvider>,
    private val logger: Logger,
    private val engineFactory: EngineImplementationFactory,
    internal val networkErrorHandler: NetworkErrorHandler,
    val clientContextProvider: ClientContextProvider,
    val clientContextRecorder: ClientContextRecorder,
    private val enableMetricDateTime: Boolean,
    private val eventSyncMigrationChance: Int,
    private val optimisedRhinoChance: Int,
    private val nativeSegmentationChance: Int,
    private val debugActionRecorder: DebugActionRecorder,
    private val sdkScope: CoroutineScope
) {
    // Child of the SDK scope; cancelled when the Completable returned by initialise() is disposed
    @OptIn(ExperimentalCoroutinesApi::class)
    private val runningDependenciesScope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob(parent = sdkScope.coroutineContext.job))

    // These adapters, like every RepositoryKey adapter here, are built on first read through
    // lazyRepositoryAdapterFactory. The first use of that factory also builds errorReporter.
    val currentSegmentsRepositoryAdapter: NamedRepositoryAdapter<List<Int>> by lazy { RepositoryKey.CachedSegments.repository(lazyRepositoryAdapterFactory.value) }
    val currentReactionsRepositoryAdapter: NamedRepositoryAdapter<Map<String, List<Int>>> by lazy { RepositoryKey.CachedReactions.repository(lazyRepositoryAdapterFactory.value) }
    val currentCohortsRepositoryAdapter: NamedRepositoryAdapter<List<String>> by lazy { RepositoryKey.CachedCohorts.repository(lazyRepositoryAdapterFactory.value) }
    val currentActivationsRepositoryAdapter: NamedRepositoryAdapter<Map<String, List<String>>> by lazy { RepositoryKey.CachedActivations.repository(lazyRepositoryAdapterFactory.value) }

    // A single user id store, shared by the session id provider, the metric tracker, the event
    // purger and the alias publisher, and read by the error reporter through a deferring wrapper.
    val userIdStorage: UserIdStorage by lazy {
        UserIdProviderImpl(
            repository = RepositoryKey.UserId.repository(lazyRepositoryAdapterFactory.value),
            logger = logger,
            userIdGeneratorFunc = ::randomUUIDString
        )
    }

    // The same instance also serves as the activity tracker of eventTrackerImpl and as the user id
    // source of clmProvider, so session, activity and user id changes all go through one object.
    val sessionIdProvider: SessionIdProviderImpl by lazy {
        SessionIdProviderImpl(
            lastActivityTimestampRepository = RepositoryKey.LastActivityTimestamp.repository(lazyRepositoryAdapterFactory.value),
            sessionIdRepository = RepositoryKey.SessionId.repository(lazyRepositoryAdapterFactory.value),
            userIdProvider = userIdStorage,
            configProvider = configProvider,
            logger = logger,
            sessionIdFunc = ::randomUUIDString,
            currentTimeFunc = System::currentTimeMillis
        )
    }

    // Its scope is a child of runningDependenciesScope, so disposing the Completable from
    // initialise() cancels this work too. The supervisor job keeps one failing child coroutine
    // from cancelling its siblings. Its events feed the EventProcessor that engine builds.
    val eventAggregator: EventAggregator by lazy {
        EventAggregatorImpl(
            eventDao = database.eventDao(),
            debugActionRecorder = debugActionRecorder,
            coroutineScope = CoroutineScope(
                // We want to run this under RunningDependencies scope, not SDK scope
                @OptIn(ExperimentalCoroutinesApi::class)
                Dispatchers.Unconfined + SupervisorJob(parent = runningDependenciesScope.coroutineContext.job)
            )
        )
    }

    // Writes errors to the error DAO. ErrorPublisher in initialise() is given that same DAO.
    val errorRecorder: ErrorRecorder by lazy {
        ErrorRecorderImpl(
            errorDao = database.errorDao(),
            configProvider = configProvider,
            currentTimeFunc = { System.currentTimeMillis() }
        )
    }

    // Its scope is the SDK scope itself, so it outlives disposal of the initialise() Completable.
    // It is built as a side effect of the first repository adapter, so nothing it reads directly
    // may need lazyRepositoryAdapterFactory.
    val errorReporter: ErrorReporter by lazy {
        // Reads the version name from this app's own package entry; flag 0 requests no extra
        // package data.
        val appVersionName = try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package entry leaves the app version null. Throwing here would instead
            // fail this lazy, and with it every repository adapter, since they all need the error
            // reporter.
            null
        }

        ErrorReporterImpl(
            errorRecorder = errorRecorder,
            userIdProvider = lazyUserIdProvider(),
            scriptProvider = lazyScriptProvider(),
            platformProvider = platformProvider,
            appId = context.packageName,
            appVersion = appVersionName,
            manufacturer = Build.MANUFACTURER,
            osVersion = Build.VERSION.RELEASE,
            logger = logger,
            coroutineScope = sdkScope,
            currentTimeFunc = { System.currentTimeMillis() }
        )
    }

    // The tracker gets only the query state map from each pair, read straight from
    // queryStatesSubject, so it sees states from whichever sync manager is chosen. It receives the
    // 1 to 100 generator itself rather than one drawn number, and a clock that returns a new Date
    // on each call.
    val metricTracker: MetricTrackerImpl by lazy {
        MetricTrackerImpl(
            queryStatesSubject.map { it.second },
            configProvider,
            userIdStorage,
            RepositoryKey.UserIdToMetricChance.repository(lazyRepositoryAdapterFactory.value),
            database.eventDao(),
            database.metricDao(),
            clientContextProvider,
            errorReporter,
            metricUpdater,
            ::randomNumberFrom1To100Generator,
            metricTrackerTime()
        )
    }

    // Reading this builds the enricher, and with it geoInformationProvider and
    // watsonInformationProvider. sessionIdProvider serves as its activity tracker, and its
    // tracking() Completable is one of the sources merged in initialise().
    val eventTrackerImpl: EventTrackerImpl by lazy {
        EventTrackerImpl(
            activityTracker = sessionIdProvider,
            eventEnricher = EventEnricherImpl(
                geoInformationProvider = geoInformationProvider,
                watsonInformationProvider = watsonInformationProvider,
                configProvider = configProvider,
                networkErrorHandler = networkErrorHandler,
                logger = logger
            ),
            eventDao = database.eventDao(),
            eventAggregator = eventAggregator,
            configProvider = configProvider,
            errorReporter = errorReporter,
            logger = logger
        )
    }

    // Reading this forces engine, and so fixes the choice between state sync and event sync, even
    // before initialise() runs.
    val triggersProviderImpl: TriggersProviderImpl by lazy {
        TriggersProviderImpl(
            queryStatesObservable = engine.queryStatesObservable.map { it.second },
            config = configProvider,
            errorReporter = errorReporter,
            logger = logger
        )
    }

    val aliasProviderService: AliasProviderService by lazy {
        AliasProviderService(
            aliasStorage = aliasStorage,
            errorReporter = errorReporter
        )
    }

    // Built at most once, and shared by clmCohortProvider and clmActivationsProvider when CLM is
    // on. Reading it forces engine. Its scope names no dispatcher, so coroutines it launches run
    // on Dispatchers.Default. That scope is a child of runningDependenciesScope, so it stops when
    // the initialise() Completable is disposed.
    private val clmProvider by lazy {
        ClmProvider(
            userIdProvider = sessionIdProvider.sessionIdObservable().map { it.userId },
            configProvider = configProvider,
            clmSegmentationApi = apiRetrofit.create(ClmSegmentationApi::class.java),
            queryStatesObservable = engine.queryStatesObservable.map { it.second },
            coroutineScope = CoroutineScope(SupervisorJob(parent = runningDependenciesScope.coroutineContext.job))
        )
    }

    private val noOpClmProvider: NoOpClmProvider by lazy {
        /**
         * If CLM is turned off for the workspace, we want to return a clm provider that does nothing
         */
        NoOpClmProvider()
    }

    val clmCohortProvider: ClmCohortsProvider by lazy {
        /**
         * Because we need to able differentiate if CLM is enabled or not synchronously,
         * we will have to use blockingMostRecent with a default of false.
         * Whilst it's blocking code the config call should be hot so should return basically instantly.
         */
        val isClmEnabled = configProvider.configuration
            .map { config -> config.classificationModels.isEnabled }
            .blockingMostRecent(false)
            .iterator()
            .next()

        // The choice is fixed at first read, so a later config change does not swap the provider
        // for this instance. For example, if configuration has not emitted when next() runs, the
        // default false selects noOpClmProvider.
        if (isClmEnabled) clmProvider else noOpClmProvider
    }

    private val clmActivationsProvider: ClmActivationsProvider by lazy {
        /**
         * Same check as clmCohortProvider.
         *
         * Because we need to able differentiate if CLM is enabled or not synchronously,
         * we will have to use blockingMostRecent with a default of false.
         * Whilst it's blocking code the config call should be hot so should return basically instantly.
         */
        val clmEnabled = configProvider.configuration
            .map { config -> config.classificationModels.isEnabled }
            .blockingMostRecent(false)
            .iterator()
            .next()

        // This choice is made independently, at this property's own first read, from whatever
        // configuration value is current then. When both checks see true, the two properties share
        // the one clmProvider.
        if (clmEnabled) clmProvider else noOpClmProvider
    }

    // Reading this forces both CLM choices and engine.
    val activationsProvider: ActivationsProvider by lazy {
        ActivationsProviderImpl(
            configProvider = configProvider,
            clmCohortsProvider = clmCohortProvider,
            clmActivationsProvider = clmActivationsProvider,
            queryStatesObservable = engine.queryStatesObservable.map { it.second }
        )
    }

    // Because of &&, no number is drawn when state sync is off. This draw, unlike the event sync
    // migration draw, is not stored, so a new instance may decide differently. With
    // nativeSegmentationChance 20, draws of 1 to 20 enable native segmentation and draws of 21 to
    // 100 do not.
    internal val useNativeSegmentation by lazy {
        // Native segmentation is only used together with state sync
        useStateSync && randomNumberFrom1To100Generator() <= nativeSegmentationChance
    }

    // Decided once per instance, at first read by engine or by useNativeSegmentation. Reading it
    // forces lazyRepositoryAdapterFactory, and with it errorReporter.
    internal val useStateSync by lazy {
        if (forceEventSync(eventSyncMigrationChance)) {
            // If we always want event sync, then return false
            return@lazy false
        } else {
            // If there's no default query state, we haven't synced before
            val isFirstSync = RepositoryKey.QueryStates.repository(lazyRepositoryAdapterFactory.value).getRaw() == null

            // The check uses the same QueryStates key that engine passes on as
            // stateSyncRepository, so any state stored under that key marks the device as having
            // synced before.
            if (isFirstSync) {
                // Do state sync for first time users
                return@lazy true
            } else {
                // Use state sync for the configured migration chance % of devices
                val migrationChanceRepository = RepositoryKey.EventSyncMigrationChance.repository(lazyRepositoryAdapterFactory.value)

                // The draw is stored the first time, so a device keeps its number across launches
                // and only a change of eventSyncMigrationChance moves it. A stored 42 gives state
                // sync at chance 50 and event sync at chance 40.
                val deviceChanceOfUsingEventSync = when (val chance = migrationChanceRepository.get().toOption()) {
                    is None -> {
                        val newChance = randomNumberFrom1To100Generator()
                        migrationChanceRepository.store(newChance)
                        newChance
                    }
                    is Some -> chance.t
                }

                // A chance of 100 or more always passes here, because draws never exceed 100.
                return@lazy deviceChanceOfUsingEventSync <= eventSyncMigrationChance
            }
        }
    }

    // Created eagerly during construction, unlike most members. The metric tracker, both sync
    // managers and the usage recorder all use this one subject, so they share a single stream of
    // pairs.
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>> = BehaviorSubject.create()
    // Also read by errorReporter through lazyScriptProvider, and run as one of the sources in
    // initialise().
    private val scriptProvider: ScriptProviderImpl by lazy { scriptProviderInit() }

    // A device id store used only by the state sync branch of engine and its two synchronisers.
    private val deviceIdProvider: DeviceIdProvider by lazy {
        DeviceIdProviderImpl(
            repository = RepositoryKey.DeviceId.repository(lazyRepositoryAdapterFactory.value),
            deviceIdGeneratorFunc = ::randomUUIDString
        )
    }

    // The same instance goes to the event fetcher and the sync managers, and is also run in
    // initialise().
    private val lookalikeProvider: LookalikeDataProviderImpl by lazy { lookalikeProviderInit() }

    private val geoInformationProvider: GeoInformationProvider by lazy { geoInformationProviderInit() }

    // The only client here built from cachedApiRetrofit rather than apiRetrofit.
    private val watsonInformationProvider: WatsonInformationProvider by lazy {
        WatsonInformationProviderImpl(
            api = cachedApiRetrofit.create(WatsonApi::class.java)
        )
    }

    // Its scope is a child of the SDK scope, not of runningDependenciesScope, so alias storage
    // work is not cancelled when the initialise() Completable is disposed.
    val aliasStorage by lazy {
        AliasStorageImpl(
            dao = database.aliasDao(),
            errorReporter = errorReporter,
            logger = logger,
            debugActionRecorder = debugActionRecorder,
            scope = CoroutineScope(SupervisorJob(parent = sdkScope.coroutineContext.job)),
            currentTimeFunc = { System.currentTimeMillis() }
        )
    }

    // Held as a Lazy object and read through .value. Its first read builds errorReporter, which in
    // turn builds errorRecorder. If either of those needed this factory while being constructed,
    // they would re-enter this lazy during its own initialisation.
    internal val lazyRepositoryAdapterFactory: Lazy<RepositoryAdapterFactory> = lazy {
        RepositoryAdapterFactory(
            repository = repository,
            moshi = moshi,
            errorReporter = errorReporter
        )
    }

    private val thirdPartyProvider: ThirdPartyDataProviderImpl by lazy {
        ThirdPartyDataProviderImpl(
            api = apiRetrofit.create(ThirdPartyDataApi::class.java),
            sessionIdProvider = sessionIdProvider,
            repository = RepositoryKey.ThirdPartyData.repository(lazyRepositoryAdapterFactory.value),
            networkErrorHandler = networkErrorHandler
        )
    }

    // One instance acts as the processor's thirdPartyDataTracker and is also given to both sync
    // managers.
    private val thirdPartyDataEventProcessor by lazy {
        ThirdPartyDataEventProcessorImpl(
            eventDao = database.eventDao(),
            sessionIdProvider = sessionIdProvider,
            clientContextProvider = clientContextProvider,
            configProvider = configProvider,
            errorReporter = errorReporter
        )
    }

    private val thirdPartyDataProcessor: ThirdPartyDataProcessorImpl by lazy {
        ThirdPartyDataProcessorImpl(
            configProvider = configProvider,
            provider = thirdPartyProvider,
            thirdPartyDataTracker = thirdPartyDataEventProcessor,
            dao = database.aliasDao(),
            logger = logger
        )
    }

    // Started inside engine's initialiser rather than in initialise(), so it starts when engine is
    // first read.
    private val processedEventHandler by lazy {
        ProcessedEventHandlerImpl(
            logger = logger
        )
    }

    // Built eagerly in the constructor, unlike its lazy neighbours. It needs only constructor
    // parameters and a clock, so no lazy is forced. It runs as the last merged source of
    // initialise().
    private val aliasExpiryHandler = AliasExpiryHandler(
        dao = database.aliasDao(),
        logger = logger,
        currentTimeFunc = aliasExpiryHandlerCallback()
    )

    // Builds the parts both sync modes share, then returns a StateSyncManager or an
    // EventSyncManager depending on useStateSync. The first read also starts
    // processedEventHandler, so triggersProviderImpl, activationsProvider or clmProvider can start
    // that handler before initialise() runs.
    private val engine: EngineManager by lazy {
        // One event DAO value is shared by the segment processor, the fetcher, the handler and the
        // chosen sync manager.
        val eventDao = database.eventDao()
        val segmentEventProcessor = SegmentEventProcessorImpl(
            eventDao = eventDao,
            sessionIdProvider = sessionIdProvider,
            clientContextProvider = clientContextProvider,
            config = configProvider,
            logger = logger
        )

        val latestFetchedEventTimeRepositoryAdapter =
            RepositoryKey.UserIdToLatestFetchedEventTime.repository(lazyRepositoryAdapterFactory.value)

        // The same repository object goes to the fetcher and to EventSyncManager, so both read and
        // write through it.
        val latestFetchedEventTimeRepository = LatestEventTimeRepositoryImpl(latestFetchedEventTimeRepositoryAdapter)

        // This EventFetcher is held as engineUserIdStateManager and is given only to the event
        // sync branch.
        val engineUserIdStateManager = EventFetcher(
            eventDao = eventDao,
            api = apiRetrofit.create(EventApi::class.java),
            lastFetchedTimeRepository = RepositoryKey.UserIdToLastEventFetchInMillis.repository(lazyRepositoryAdapterFactory.value),
            latestFetchedEventTimeRepository = latestFetchedEventTimeRepository,
            configProvider = configProvider,
            lookalikeProvider = lookalikeProvider,
            thirdPartyDataProcessor = thirdPartyDataProcessor,
            sessionIdProvider = sessionIdProvider,
            segmentEventProcessor = segmentEventProcessor,
            networkConnectivityProvider = networkConnectivityProvider,
            networkErrorHandler = networkErrorHandler,
            metricTracker = metricTracker,
            errorReporter = errorReporter,
            logger = logger,
            timeFunc = System::currentTimeMillis
        )

        // This is the same key that useStateSync checks for a first sync. State sync receives it
        // as legacyQueryStateRepository, and event sync receives it as repository.
        val stateSyncRepository = RepositoryKey.QueryStates.repository(lazyRepositoryAdapterFactory.value)

        val errorResponseAdapter = moshi.adapter(RequestError::class.java)

        // Its scope is a child of the SDK scope, so alias publishing is not cancelled along with
        // runningDependenciesScope.
        val aliasPublisher = AliasPublisher(
            api = apiRetrofit.create(IdentifyApi::class.java),
            dao = database.aliasDao(),
            userIdStorage = userIdStorage,
            networkErrorHandler = networkErrorHandler,
            logger = logger,
            debugActionRecorder = debugActionRecorder,
            scope = CoroutineScope(SupervisorJob(parent = sdkScope.coroutineContext.job))
        )

        // Shared by whichever sync manager is created below
        val eventProcessor = EventProcessor(
            sessionIdProvider = sessionIdProvider,
            metricTracker = metricTracker,
            eventSource = eventAggregator.events,
            logger = logger
        )

        // Started before the branch, so it starts once whichever sync manager is chosen.
        processedEventHandler.start(eventProcessor.processedEvents, eventDao)

        // Forces useStateSync if nothing has read it yet; its answer fixes the sync mode for this
        // instance.
        if (useStateSync) {
            // State sync is given two separately built ExternalQueryStates adapters, one for the
            // synchroniser and one for the manager, and it also forces useNativeSegmentation.
            StateSyncManager(
                moshi = moshi,
                queryStatesSubject = queryStatesSubject,
                sessionIdProvider = sessionIdProvider,
                scriptProvider = scriptProvider,
                configProvider = configProvider,
                stateSynchroniser = StateSynchroniserImpl(
                    lastSentStateRepository = RepositoryKey.LastSentState.repository(lazyRepositoryAdapterFactory.value),
                    externalStateRepository = RepositoryKey.ExternalQueryStates.repository(lazyRepositoryAdapterFactory.value),
                    deviceIdProvider = deviceIdProvider,
                    configProvider = configProvider,
                    api = apiRetrofit.create(QueryStateApi::class.java),
                    networkErrorHandler = networkErrorHandler,
                    metricTracker = metricTracker,
                    currentTimeFunction = System::currentTimeMillis
                ),
                legacyStateSynchroniser = LegacyStateSynchroniserImpl(
                    migratedLegacyStateRepository = RepositoryKey.MigratedLegacyQueryStates.repository(lazyRepositoryAdapterFactory.value),
                    deviceIdProvider = deviceIdProvider,
                    api = apiRetrofit.create(QueryStateApi::class.java),
                    networkErrorHandler = networkErrorHandler
                ),
                eventProcessor = eventProcessor,
                segmentEventProcessor = segmentEventProcessor,
                lookalikeProvider = lookalikeProvider,
                thirdPartyDataProcessor = thirdPartyDataProcessor,
                thirdPartyDataEventProcessor = thirdPartyDataEventProcessor,
                eventDao = eventDao,
                aliasPublisher = aliasPublisher,
                queryStateRepository = RepositoryKey.InternalQueryStates.repository(lazyRepositoryAdapterFactory.value),
                legacyQueryStateRepository = stateSyncRepository,
                externalStateRepository = RepositoryKey.ExternalQueryStates.repository(lazyRepositoryAdapterFactory.value),
                networkConnectivityProvider = networkConnectivityProvider,
                metricTracker = metricTracker,
                errorReporter = errorReporter,
                logger = logger,
                engineFactory = engineFactory,
                deviceIdProvider = deviceIdProvider,
                optimisedRhinoChance = optimisedRhinoChance,
                useNativeEngine = useNativeSegmentation
            )
        } else {
            // Event sync takes the fetcher and the latest fetched event time repository in place
            // of the synchronisers, the device ids and the chance settings.
            EventSyncManager(
                moshi = moshi,
                queryStatesSubject = queryStatesSubject,
                sessionIdProvider = sessionIdProvider,
                scriptProvider = scriptProvider,
                configProvider = configProvider,
                eventFetcher = engineUserIdStateManager,
                eventProcessor = eventProcessor,
                segmentEventProcessor = segmentEventProcessor,
                lookalikeProvider = lookalikeProvider,
                thirdPartyDataProcessor = thirdPartyDataProcessor,
                thirdPartyDataEventProcessor = thirdPartyDataEventProcessor,
                eventDao = eventDao,
                aliasPublisher = aliasPublisher,
                repository = stateSyncRepository,
                latestFetchedEventTimeRepository = latestFetchedEventTimeRepository,
                networkConnectivityProvider = networkConnectivityProvider,
                metricTracker = metricTracker,
                errorReporter = errorReporter,
                logger = logger,
                engineFactory = engineFactory
            )
        }
    }

    // nextInt(100) yields 0 to 99, so the result runs from 1 to 100. A setting compared with <=
    // against it passes for exactly that many of the 100 values; for example, 30 passes for draws
    // 1 to 30.
    private fun randomNumberFrom1To100Generator(): Int =
        Random.nextInt(100) + 1

    // Builds the publishers and recorders for one run, forces engine, launches error publishing
    // and returns a single Completable. Disposing that Completable cancels
    // runningDependenciesScope. A cancelled scope is not restarted, so work launched in it by a
    // later call on the same instance does not run.
    @FlowPreview
    @ExperimentalCoroutinesApi
    fun initialise(): Completable {
        // Its scope is a child of the SDK scope, so event publishing has its own lifetime,
        // separate from runningDependenciesScope.
        val eventPublisher = EventPublisher(
            api = apiRetrofit.create(EventApi::class.java),
            dao = database.eventDao(),
            networkErrorHandler = networkErrorHandler,
            metricTracker = metricTracker,
            logger = logger,
            configProvider = configProvider,
            debugActionRecorder = debugActionRecorder,
            scope = CoroutineScope(SupervisorJob(parent = sdkScope.coroutineContext.job))
        )

        val eventPurger = EventPurger(
            userIdStorage = userIdStorage,
            eventDao = database.eventDao()
        )

        // These three local lazies are forced when their publish() or record() calls are evaluated
        // as arguments below, so they are all created during this call.
        val tpdUsagePublisher: ThirdPartyDataUsagePublisher by lazy {
            ThirdPartyDataUsagePublisher(
                api = apiRetrofit.create(ThirdPartyDataApi::class.java),
                dao = database.tpdDao(),
                networkConnectivityProvider = networkConnectivityProvider,
                networkErrorHandler = networkErrorHandler,
                logger = logger
            )
        }

        // Reads queryStatesSubject directly, and its clock returns a new Date on each call.
        val tpdUsageRecorder: ThirdPartyDataUsageRecorder by lazy {
            ThirdPartyDataUsageRecorder(
                queryStateObservable = queryStatesSubject,
                configProvider = configProvider,
                errorReporter = errorReporter,
                dao = database.tpdDao(),
                logger = logger,
                currentTimeFunc = tpdUsageRecorderCallback()
            )
        }

        val metricPublisher by lazy {
            MetricPublisher(
                api = apiRetrofit.create(MetricApi::class.java),
                dao = database.metricDao(),
                networkErrorHandler = networkErrorHandler,
                logger = logger,
                configProvider = configProvider,
                publishTime = enableMetricDateTime,
                platformProvider = platformProvider
            )
        }

        // Reading engine here, before the launch and the merge, fixes the sync mode and starts
        // processedEventHandler if no earlier read has done so.
        val theEngine = engine

        // Uses the same error DAO that errorRecorder writes to.
        val errorPublisher = ErrorPublisher(
            dao = database.errorDao(),
            api = apiRetrofit.create(ErrorsApi::class.java),
            networkErrorHandler = networkErrorHandler,
            logger = logger
        )

        // runningDependenciesScope uses Dispatchers.Unconfined, so publish() starts on the calling
        // thread and runs until its first suspension before initialise() continues.
        runningDependenciesScope.launch(
            block = initialiseLauncher(errorPublisher)
        )

        // Arguments are evaluated in this order, so each source is requested here. Only the four
        // wrapped with reportAndCompleteIfError have their errors reported and turned into
        // completion; errors from the others pass on to safeMergeArray.
        return Completables.safeMergeArray(
            theEngine.run(),
            eventTrackerImpl.tracking(),
            eventPublisher.publishEvents(),
            eventPurger.monitor(),
            scriptProvider.run(),
            lookalikeProvider.run(),
            sessionIdProvider.run(),
            metricTracker.track()
                .reportAndCompleteIfError(this, "Stop MetricTracker in main reactive loop"),
            metricPublisher.publish()
                .reportAndCompleteIfError(this, "Stop MetricPublisher in main reactive loop"),
            tpdUsagePublisher.publish()
                .reportAndCompleteIfError(this, "Stop TpdUsagePublisher in main reactive loop"),
            tpdUsageRecorder.record()
                .reportAndCompleteIfError(this, "Stop TpdUsageRecorder in main reactive loop"),
            aliasExpiryHandler.run()
        )
            .doOnDispose {
                // This also cancels the errorPublisher coroutine and the scopes of eventAggregator
                // and clmProvider, which are its children. Scopes made directly from sdkScope keep
                // running.
                runningDependenciesScope.cancel()
            }
    }

    private fun Completable.reportAndCompleteIfError(
        owner: RunningDependencies,
        errorMessage: String
    ): Completable {
        // doOnError runs first, so the error is reported through owner.errorReporter.
        // onErrorComplete then ends only this source with a completion. For example, a failing
        // metricTracker.track() is reported under its message and stops without an error reaching
        // the merge.
        return doOnError(reportAndCompleteIfErrorHandler(owner, errorMessage))
            .onErrorComplete()
    }

    // The error reporter is built before the user id and script providers, which need it, so it
    // reads them through these only when it reports.
    private fun lazyUserIdProvider(): UserIdProvider = object : UserIdProvider {
        // Each call goes to userIdStorage at that moment, so the real store is built on first use,
        // after errorReporter already exists.
        override fun userIdObservable(): Observable<String> = userIdStorage.userIdObservable()
        override fun userId(): String = userIdStorage.userId()
    }

    private fun lazyScriptProvider(): ScriptProvider = object : ScriptProvider {
        // The getter runs on every read, so scriptProvider is built only when the reporter first
        // reads script.
        override val script: Observable<String>
            get() = scriptProvider.script
    }

    // ::Date refers to the no-argument constructor, so each call of the returned function gives a
    // new Date for the current time.
    private fun metricTrackerTime(): () -> Date = ::Date

    // Passes this instance to ScriptProviderInitializer and invokes the result; this runs on the
    // first read of scriptProvider.
    private fun scriptProviderInit(): ScriptProviderImpl = ScriptProviderInitializer(this)()

    // The lookalike models are a static file of the CDN.
    private fun lookalikeProviderInit(): LookalikeDataProviderImpl = LookalikeDataProviderImpl(
        workspaceId = workspaceId,
        api = cdnRetrofit.create(LookalikeDataApi::class.java),
        sessionIdProvider = sessionIdProvider,
        repository = RepositoryKey.LookalikeData.repository(lazyRepositoryAdapterFactory.value),
        networkErrorHandler = networkErrorHandler
    )

    private fun geoInformationProviderInit(): GeoInformationProvider = GeoInformationProviderImpl(
        eventApi = apiRetrofit.create(EventApi::class.java),
        getCurrentTimeMillis = System::currentTimeMillis
    )

    // The clock for aliasExpiryHandler; each call returns System.currentTimeMillis.
    private fun aliasExpiryHandlerCallback(): () -> Long = System::currentTimeMillis

    // A clock of the same kind as metricTrackerTime, used by the usage recorder.
    private fun tpdUsageRecorderCallback(): () -> Date = ::Date

    // Publishes the recorded errors while the scope runs.
    private fun initialiseLauncher(errorPublisher: ErrorPublisher): suspend CoroutineScope.() -> Unit = {
        errorPublisher.publish()
    }

    // Returns the doOnError callback. It reports the given message together with the thrown error
    // through the owner's errorReporter, building that reporter first if it has not been read yet.
    private fun reportAndCompleteIfErrorHandler(owner: RunningDependencies, errorMessage: String): (Throwable) -> Unit = {
        owner.errorReporter.report(errorMessage, it)
    }

    // A chance of 0 or less keeps every device on event sync.
    private fun forceEventSync(eventSyncMigrationChance: Int): Boolean = eventSyncMigrationChance <= 0
}
