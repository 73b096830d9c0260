/*
 * Builds and runs the Welredor SDK instance. Sdk wires up lazily created network, config, storage
 * and debug collaborators, then its init block starts a reactive loop on an io thread. That loop
 * follows the remote configuration. Each time the enabled decision flips, it either builds a
 * RunningDependencies bundle (database, repository, Retrofit clients) and starts the app-state
 * monitors, alias registration and cohort and activation listeners, or it tears them down and
 * completes the function queue with null. Public API calls go through small syntax objects that
 * share one app tracker, function queue and metric tracker, and they read shared mutable state:
 * the metrics, the current dependencies and the cached segment, cohort, reaction and activation
 * values. Top-level helpers build the Room database, the config cache adapter and the Moshi
 * instance, and the deprecated workspace-clearing function reuses them.
 */
package com.welredor.android.internal

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.RestrictTo
import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.Alias
import com.welredor.android.EventProperties
import com.welredor.android.EventTracker
import com.welredor.android.MediaTracker
import com.welredor.android.PageTracker
import com.welredor.android.WelredorApi
import com.welredor.android.TriggersProvider
import com.welredor.android.addLoggingInterceptor
import com.welredor.android.appstate.ActivityTracker
import com.welredor.android.appstate.ApplicationMonitor
import com.welredor.android.appstate.ApplicationStateTrackerImpl
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.UserAgentProviderImpl
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.ConfigProviderImpl
import com.welredor.android.config.ConfigRepository
import com.welredor.android.config.isSdkEnabled
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextProviderImpl
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.context.PlatformProviderImpl
import com.welredor.android.debug.DebugActionProvider
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.debug.DebugViewModel
import com.welredor.android.debug.NoOpDebugAction
import com.welredor.android.debug.QueueingDebugAction
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.AliasProviderService
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.appnexusadimpression.AppNexusAdImpressionTracker
import com.welredor.android.jitter.JitterEndTimeProducer
import com.welredor.android.logging.Logger
import com.welredor.android.logging.LoggerImpl
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.metrics.MetricUpdater
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.network.DefaultHeadersInterceptor
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.android.network.NetworkErrorHandlerImpl
import com.squareup.moshi.Moshi
import com.uber.rxdogtag.RxDogTag
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asCompletable
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import androidx.annotation.WorkerThread
import androidx.room.Room
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.EitherAdapterFactory
import com.welredor.android.common.moshi.ObjectAdapterFactory
import com.welredor.android.common.moshi.OptionAdapterFactory
import com.welredor.android.common.moshi.PairAdapterFactory
import com.welredor.android.common.moshi.PlatformAdapter
import java.util.UUID
import kotlin.DeprecationLevel

/**
 * Property initializers run in source order. appTracker is built eagerly, so it forces the lazy
 * configProvider chain during construction: Moshi, the CDN Retrofit, the network error handler and
 * the connectivity provider. Lazies declared after the properties that use them are fine, because
 * each one is only evaluated on first access.
 */
@Suppress("TooManyFunctions", "LargeClass")
class Sdk(
    private val context: Context,
    private val workspaceId: String,
    private val apiKey: String,
    private val aliasProviders: List<AliasProvider>,
    private val baseUrl: String,
    private val cdnBaseUrl: String,
    private val engineFactoryCreator: (Moshi) -> EngineImplementationFactory,
    private val retryBaseTimeInMs: Long,
    private val enableMetricDateTime: Boolean,
    private val jitterDistributor: (Long) -> Long
) : WelredorApi {

    /**
     * Unconfined runs launched work on the calling thread until its first suspension. The
     * SupervisorJob keeps one failing child, such as a listener flow, from cancelling the others.
     * close() cancels this scope, and any coroutine launched after that is cancelled before its
     * body runs.
     */
    private val sdkScope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())

    /**
     * Replaced wholesale through metricUpdater and returned unchanged by currentMetrics; it starts
     * from SdkMetrics.initial().
     */
    private var metrics = SdkMetrics.initial()

    /**
     * Assigned only in createDependencies. If clearPersistentData runs before the first enabled
     * configuration, reading these throws UninitializedPropertyAccessException, which that method
     * turns into a failed Result.
     */
    private lateinit var database: WelredorDb
    private lateinit var repository: Repository

    /**
     * Applies a transformation to the current metrics and stores what it returns. A transformation
     * that returns null leaves the metrics as they were, so an update can decline to change
     * anything.
     */
    private val metricUpdater = object : MetricUpdater {
        override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?) {
            val updatedMetrics = func(metrics)
            if (updatedMetrics != null) {
                metrics = updatedMetrics
            }
        }
    }

    /**
     * Holds the init subscription, the main reactive loop and the close work. When close() clears
     * it, the loop is disposed, and that runs the loop's doOnDispose teardown.
     */
    internal val disposables = CompositeDisposable()

    private val userAgentProvider: UserAgentProviderImpl by lazy { UserAgentProviderImpl(platformProvider) }
    private val platformProvider: PlatformProviderImpl by lazy { PlatformProviderImpl(context) }
    private val clientContextProvider: ClientContextProviderImpl by lazy {
        ClientContextProviderImpl(userAgentProvider, platformProvider)
    }
    private val appNexusAdImpressionTracker by lazy {
        AppNexusAdImpressionTracker(
            eventTrackerSyntax.contextualEventTracker(),
            clientContextProvider,
            errorReporterWrapper
        )
    }

    internal var dependencies: Option<RunningDependencies> = None

    /**
     * Installed as RxJava's global error handler by createDependencies, but only when no handler
     * is set yet. Undeliverable, IO (SocketException included) and interrupt errors are only
     * reported. Any other error goes to the current thread's uncaught-exception handler, and it is
     * dropped silently if that thread has none.
     */
    private val globalRxErrorHandler = Consumer<Throwable> { e ->
        if (e is UndeliverableException) {
            errorReporterWrapper.report("UndeliverableException. Ignoring: ${e.message}", e)
        } else if (e is IOException || e is SocketException) {
            errorReporterWrapper.report("Network exception. Ignoring: ${e.message}", e)
        } else if (e is InterruptedException) {
            errorReporterWrapper.report("InterruptedException. Ignoring: ${e.message}", e)
        } else {
            Thread.currentThread().let { thread ->
                thread.uncaughtExceptionHandler?.uncaughtException(thread, e)
            }
        }
    }

    internal val metricTrackerWrapper: MetricTracker by lazy { SdkMetricTrackerWrapper(this) }

    private val errorReporterWrapper: ErrorReporter by lazy { SdkErrorReporterWrapper(this) }

    /**
     * Gets the config provider, the computation scheduler, the error reporter, the constructor's
     * jitterDistributor unchanged and the wall clock as its time source.
     */
    private val jitterEndTimeProducer by lazy {
        JitterEndTimeProducer(
            configProvider,
            Schedulers.computation(),
            errorReporterWrapper,
            jitterDistributor,
            System::currentTimeMillis
        )
    }

    /**
     * Kept as a Lazy rather than a plain value, so the connectivity provider receives it
     * unevaluated. The end time is computed on the first read and then reused.
     */
    internal val jitterEndTime: Lazy<Long> = lazy { jitterEndTimeProducer.getJitterEndTimeInMs() }

    /**
     * This 1 MiB cache under cacheDir/welredor is shared by every endpoint type that has cached =
     * true.
     */
    internal val cache: Cache by lazy { Cache(File(context.cacheDir, "welredor"), CACHE_SIZE_IN_BYTES) }

    /**
     * Both come from provider objects passed to lazy. logger() also returns this logger, which is
     * how the syntax objects below obtain it.
     */
    internal val logger: Logger by lazy(SdkLoggerProvider)

    private val moshi: Moshi by lazy(SdkMoshiProvider)

    /**
     * Built once and shared. configProvider creates ConfigApi from it, and createDependencies
     * passes it into RunningDependencies next to a separate CDN builder that has no converter.
     */
    private val cdnRetrofit: Retrofit by lazy {
        createRetrofitBuilder(EndpointType.CDN)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * Receives sdkScope and the unevaluated jitterEndTime, so it launches its work in the SDK
     * scope, which close() cancels.
     */
    private val networkConnectivityProvider: NetworkConnectivityProvider by lazy {
        NetworkConnectivityProviderImpl(
            context,
            errorReporterWrapper,
            sdkScope,
            jitterEndTime,
            System::currentTimeMillis
        )
    }

    /**
     * Parses error bodies as RequestError with the shared Moshi. The retryBaseTimeInMs from the
     * constructor is handed to it unchanged.
     */
    private val networkErrorHandler by lazy {
        NetworkErrorHandlerImpl(
            networkConnectivityProvider,
            moshi.adapter(RequestError::class.java),
            logger,
            errorReporterWrapper,
            retryBaseTimeInMs
        )
    }

    /**
     * Reads and writes the cached config through createConfigRepositoryAdapter, the same kind of
     * adapter the workspace-clearing function builds, fetches config from the CDN, and routes
     * failures through networkErrorHandler.
     */
    private val configProvider by lazy {
        val configParser = createConfigRepositoryAdapter(context, moshi, errorReporterWrapper)

        val configApi = cdnRetrofit.create(ConfigApi::class.java)
        val repository = ConfigRepository(configApi, configParser)
        ConfigProviderImpl(workspaceId, repository, logger, networkErrorHandler)
    }

    /**
     * One instance backs both the recorder and the provider below, so the cohort and targeting
     * actions recorded by listeners are the ones the debug view model reads.
     */
    private val queueingDebugAction by lazy {
        QueueingDebugAction(isOverlayBuild(), System::currentTimeMillis)
    }

    private val noOpDebugAction by lazy { NoOpDebugAction() }

    /**
     * With the literal checked in isOverlayBuild, both this and debugActionProvider resolve to the
     * no-op action.
     */
    private val debugActionRecorder: DebugActionRecorder by lazy {
        if (isOverlayBuild()) queueingDebugAction else noOpDebugAction
    }

    private val debugActionProvider: DebugActionProvider by lazy {
        if (isOverlayBuild()) queueingDebugAction else noOpDebugAction
    }

    internal val debugViewModel by lazy {
        DebugViewModel(debugActionProvider)
    }

    /**
     * Built eagerly from configProvider. Its block marks the metrics as running. If dependencies
     * exist, it subscribes to InitialiseDependencies on them; otherwise it subscribes to an
     * already completed Completable. Errors are reported. The returned Closeable marks the metrics
     * idle and disposes that subscription.
     */
    internal val appTracker = ApplicationStateTrackerImpl(configProvider) {
        metricUpdater.updateMetrics(SdkRunningMetrics)

        val disposable = dependencies.map(InitialiseDependencies)
            .getOrElse { Completable.complete() }
            .subscribeBy(
                onError = {
                    errorReporterWrapper.report("Error in app tracker", it)
                }
            )

        Closeable {
            metricUpdater.updateMetrics(SdkIdleMetrics)
            disposable.dispose()
        }
    }

    /**
     * Shared by every syntax object. initialize() and stopWithError complete it with the running
     * dependencies or with null.
     */
    private val functionQueue = FunctionQueueImpl()

    /**
     * Also serves as the ClientContextRecorder handed to the page and video syntaxes, so both
     * record into the same context.
     */
    private val internalContextSyntax = object : InternalContextSyntax {
        override val activityTracker: ActivityTracker = appTracker

        override val functionQueue: FunctionQueue = this@Sdk.functionQueue
    }

    private val globalContextSyntax = object : GlobalContextSyntax {
        override val internalContextSyntax: InternalContextSyntax = this@Sdk.internalContextSyntax
        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper
    }

    /**
     * Reused by the page and video syntaxes and by the AppNexus impression tracker, so all of
     * their events go through one event-tracking path.
     */
    private val eventTrackerSyntax = object : EventTrackerSyntax {
        override val activityTracker: ActivityTracker = this@Sdk.appTracker
        override val functionQueue: FunctionQueue = this@Sdk.functionQueue
        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper
    }

    private val pageTrackerSyntax = object : PageTrackerSyntax {
        override val activityTracker: ActivityTracker = this@Sdk.appTracker
        override val functionQueue: FunctionQueue = this@Sdk.functionQueue
        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper
        override val eventTrackerSyntax: EventTrackerSyntax = this@Sdk.eventTrackerSyntax
        override val configProvider: ConfigProvider = this@Sdk.configProvider
        override val clientContextRecorder: ClientContextRecorder = this@Sdk.internalContextSyntax
        override val clientContextProvider: ClientContextProvider = this@Sdk.clientContextProvider
        override val logger: Logger = this@Sdk.logger()

        // Guarded by this object's monitor in both methods below, which keeps at most one page
        // tracker in the slot.
        var activePageTracker: PageTracker? = null

        // Closes the previous tracker before replacing it, so starting a new page always ends the
        // old one. The debug line only logs if the field still holds a tracker after that close()
        // call.
        override fun addNewPageTracker(tracker: PageTracker) {
            synchronized(this) {
                activePageTracker?.close()

                if (activePageTracker != null) {
                    logger.d { "Previous PageTracker was not closed before a new one was created" }
                }

                activePageTracker = tracker
            }
        }

        // Clears the slot only when the closing tracker is the active one. A stale tracker that
        // closes late therefore cannot drop its replacement.
        override fun onPageTrackerClosed(tracker: PageTracker) {
            synchronized(this) {
                if (tracker == activePageTracker) {
                    activePageTracker = null
                }
            }
        }
    }

    private val videoTrackerSyntax = object : VideoTrackerSyntax {

        override val eventTrackerSyntax: EventTrackerSyntax = this@Sdk.eventTrackerSyntax

        override val configProvider: ConfigProvider = this@Sdk.configProvider

        override val clientContextRecorder: ClientContextRecorder = this@Sdk.internalContextSyntax

        override val clientContextProvider: ClientContextProvider = this@Sdk.clientContextProvider

        override val logger: Logger = this@Sdk.logger()

        override val functionQueue: FunctionQueue = this@Sdk.functionQueue

        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper

        override val activityTracker: ActivityTracker = this@Sdk.appTracker

        // Guarded by this object's monitor. It holds the single media tracker the next
        // addNewMediaTracker call will stop.
        var activeMediaTracker: MediaTracker? = null

        // Stops the previous media tracker before storing the new one. The debug line only logs if
        // the field is still set after stop().
        override fun addNewMediaTracker(tracker: MediaTracker) {
            synchronized(this) {
                activeMediaTracker?.stop()

                if (activeMediaTracker != null) {
                    logger.d { "Previous MediaTracker was not stopped before a new one was created" }
                }

                activeMediaTracker = tracker
            }
        }

        // Identity check, as for pages: only the active tracker clears the slot.
        override fun onMediaTrackerClosed(tracker: MediaTracker) {
            synchronized(this) {
                if (tracker == activeMediaTracker) {
                    activeMediaTracker = null
                }
            }
        }
    }

    private val triggersProviderSyntax = object : TriggersProviderSyntax {
        override val activityTracker: ActivityTracker = this@Sdk.appTracker
        override val functionQueue: FunctionQueue = this@Sdk.functionQueue
        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper
    }

    private val identitySyntax = object : IdentitySyntax {
        override val activityTracker: ActivityTracker = this@Sdk.appTracker
        override val functionQueue: FunctionQueue = this@Sdk.functionQueue
        override val metricTracker: MetricTracker = this@Sdk.metricTrackerWrapper
    }

    /**
     * Caches the latest segments, reactions, cohorts and activations in the underscore fields,
     * each paired with a named repository adapter. The two listener methods write these values and
     * the public getters read them.
     */
    private val currentWelredorInformationSyntax = object : CurrentWelredorInformationSyntax {
        override val logger: Logger = this@Sdk.logger()

        // currentSegments
        override var _currentSegments: List<Int>? = null

        override val segmentsAdapter: NamedRepositoryAdapter<List<Int>> =
            SdkRepositoryAdapterWrapper(SdkSegmentsAdapterFunction(this@Sdk), "CurrentSegments")

        // reactions
        override var _currentReactions: Map<String, List<Int>>? = null

        override val reactionsAdapter: NamedRepositoryAdapter<Map<String, List<Int>>> =
            SdkRepositoryAdapterWrapper(ReactionsAdapterProvider(this@Sdk), "CurrentReactions")

        // cohorts
        override var _currentCohorts: List<String>? = null

        override val cohortsAdapter: NamedRepositoryAdapter<List<String>> =
            SdkRepositoryAdapterWrapper(CohortsAdapterProvider(this@Sdk), "CurrentCohorts")

        // activations
        override var _currentActivations: Map<String, List<String>>? = null

        override val activationsAdapter: NamedRepositoryAdapter<Map<String, List<String>>> =
            SdkRepositoryAdapterWrapper(ActivationsAdapterProvider(this@Sdk), "CurrentActivations")

        // Reads the Sdk field on every call instead of capturing it, so it sees dependencies
        // rebuilt after an enabled-state flip.
        override fun dependencies(): Option<RunningDependencies> {
            return this@Sdk.dependencies
        }
    }

    /**
     * Must stay after every property initializer. Kotlin runs initializers and init blocks in
     * source order, so moving this block up would start initialize() before functionQueue and the
     * syntax objects exist. The work runs on an io thread, and any failure goes through
     * stopWithError.
     */
    init {
        logger.i { "Initialising Welredor" }

        // Makes RxJava errors carry the subscribe site in their stack traces.
        RxDogTag.install()

        disposables.add(Completable
            .fromCallable { initialize() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    stopWithError("Error initialising welredor", it)
                }
            )
        )
    }

    /**
     * Joins the segment stream, converted from Rx to a Flow, with the classification-model
     * cohorts; combine emits the concatenated list whenever either side emits. The flow is
     * launched in sdkScope, and the Job is wrapped as a Completable so it can be merged into the
     * main loop.
     */
    private fun listenForCohortChanges(dependencies: RunningDependencies): Completable {
        return dependencies
            .triggersProviderImpl
            .querySegmentsObservable()
            .asFlow()
            .combine(dependencies.clmCohortProvider.classificationModelCohorts()) { jsCohorts, clmCohorts ->
                jsCohorts + clmCohorts
            }
            .onEach {
                // Only numeric ids become segments, while cohorts keep every entry. For example,
                // ["12","abc","7"] stores segments [12, 7] and cohorts ["12","abc","7"].
                val segments = it.mapNotNull { c -> c.toIntOrNull() }
                currentWelredorInformationSyntax.setSegments(segments)
                currentWelredorInformationSyntax.setCohorts(it)
            }
            .onEach { debugActionRecorder.onCohortsUpdated(it) }
            .catch {
                // catch reports the error and ends the flow. Cohort updates then stop until a
                // later enabled flip starts a new listener.
                errorReporterWrapper.report("Error listening for segment changes", it)
            }
            .launchIn(sdkScope)
            .asCompletable(Dispatchers.IO)
    }

    /**
     * These getters and the ones below read the values cached in currentWelredorInformationSyntax,
     * which the listener flows keep up to date.
     */
    override val currentSegments: List<Int>
        get() = currentWelredorInformationSyntax.currentSegments

    override val currentReactions: Map<String, List<Int>>
        get() = currentWelredorInformationSyntax.currentReactions

    override val currentCohorts: List<String>
        get() = currentWelredorInformationSyntax.currentCohorts

    override val currentActivations: Map<String, List<String>>
        get() = currentWelredorInformationSyntax.currentActivations

    override val currentMetrics: SdkMetrics
        get() = metrics

    /**
     * Returns an empty string when no user id is known.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    override fun currentUserId(): String = currentWelredorInformationSyntax.currentUserId() ?: ""

    override fun setIdentity(identity: String, priority: Int?, expiry: Date?) {
        return identitySyntax.setIdentity(identity, priority, expiry)
    }

    /**
     * Uses the lowest priority and no expiry for a single identity string.
     */
    override fun setIdentity(identity: String) {
        return setIdentity(identity, Alias.LOWEST_PRIORITY, Alias.NEVER_EXPIRE)
    }

    override fun setIdentity(aliases: List<Alias>) {
        return identitySyntax.setIdentity(aliases)
    }

    override fun eventTracker(): EventTracker = eventTrackerSyntax.eventTracker(clientContextProvider)

    override fun triggersProvider(): TriggersProvider = triggersProviderSyntax.triggersProvider()

    /**
     * Developer mode lowers the log threshold to INFO. Otherwise only WARN and above are logged.
     */
    override fun setDeveloperMode(enable: Boolean) {
        if (enable) {
            logger.setLogLevel(Log.INFO)
        } else {
            logger.setLogLevel(Log.WARN)
        }
    }

    @Deprecated("Please use the PageTracker api to track page title.")
    override fun setTitle(title: String?) {
        return globalContextSyntax.setTitle(title)
    }

    @Deprecated("Please use the PageTracker api to track page url.")
    override fun setUrl(url: Uri?) {
        return globalContextSyntax.setUrl(url)
    }

    @Deprecated("Please use the PageTracker api to track page referrer.")
    override fun setReferrer(referrer: Uri?) {
        return globalContextSyntax.setReferrer(referrer)
    }

    override fun trackPage(
        eventProperties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): PageTracker = pageTrackerSyntax.trackPage(eventProperties, title, url, referrer)

    override fun createVideoTracker(
        duration: Long,
        eventProperties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): MediaTracker {
        return videoTrackerSyntax.createVideoTracker(duration, eventProperties, title, url, referrer)
    }

    /**
     * Callback form of the suspend method below. The work runs on IO and the callbacks are posted
     * to the main thread. Because it launches in sdkScope, it does nothing after close().
     */
    override fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) {
        sdkScope.launch(Dispatchers.IO) {
            clearPersistentData()
                .onSuccess {
                    launch(Dispatchers.Main) {
                        onSuccess()
                    }
                }
                .onFailure {
                    launch(Dispatchers.Main) {
                        onFailure(it)
                    }
                }
        }
    }

    /**
     * Clears all persistent data for the Welredor SDK
     *
     * This is:
     * 1. Removing cached config
     * 2. Clearing any value stored to disk by the repository
     * 3. Clearing all tables in the Room database
     */
    override suspend fun clearPersistentData(): Result<Unit> = withContext(Dispatchers.IO) {
        // The steps run in order and stop at the first exception. Earlier steps stay done. For
        // example, before createDependencies has run, the config is cleared, the lateinit
        // repository read then throws, and the result is a failure with the database untouched.
        return@withContext try {
            configProvider.clearConfig()
            repository.clear()
            database.clearAllTables()

            Result.success(Unit)
        } catch (e: Exception) {
            errorReporterWrapper.report("Error clearing persistent data", e)
            Result.failure(e)
        }
    }

    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T =
        metricTrackerWrapper.trackApiCall(name, func)

    /**
     * Returns null while no dependencies have been built.
     */
    override fun viewId(): String? = dependencies.map {
        it.clientContextProvider.viewId()
    }
        .orNull()

    /**
     * blockingMostRecent(None).first() returns the latest emitted value without waiting. It yields
     * None when nothing has been emitted yet, so the result is null in that case as well as when
     * there are no dependencies.
     */
    override fun sessionId(): String? = dependencies.map {
        it.sessionIdProvider.sessionIdObservable()
            .map(UserIdAndSessionIdToSessionId)
            .blockingMostRecent(None)
            .first()
            .orNull()
    }
        .orNull()

    override fun workspaceId(): String = workspaceId

    override fun recordAppNexusAdImpression(
        auctionId: String?,
        buyerMemberId: Int?,
        creativeId: String?,
        source: String?,
        type: String?,
        height: Int?,
        tagId: String?,
        targeting: List<Pair<String, String>>
    ) {
        // Sends through the contextual event tracker and client context set up in the lazy
        // appNexusAdImpressionTracker above.
        appNexusAdImpressionTracker.trackAppNexusAdImpression(
            auctionId,
            buyerMemberId,
            creativeId,
            source,
            type,
            height,
            tagId,
            targeting
        )
    }

    /**
     * Launched on the Unconfined scope, so the recorder call starts on the calling thread. It is
     * skipped after close() has cancelled sdkScope.
     */
    override fun recordGamTargeting(cohortIdsAttached: List<String>) {
        sdkScope.launch {
            debugActionRecorder.onAdRequestTargeted("GAM", cohortIdsAttached)
        }
    }

    override fun recordAppNexusTargeting(cohortIdsAttached: List<String>) {
        sdkScope.launch {
            debugActionRecorder.onAdRequestTargeted("Xandr", cohortIdsAttached)
        }
    }

    /**
     * Removes the global Rx handler only when it is this instance's handler, so a handler
     * installed by the host app is left in place.
     */
    override fun close() {
        // unset only the error handler we set
        if (RxJavaPlugins.getErrorHandler() == globalRxErrorHandler) {
            RxJavaPlugins.setErrorHandler(null)
        }
        metricTrackerWrapper.trackApiCall(ApiFunction.CLOSE) {
            // Cancelling the scope first ends the cohort and activation flows and the pending
            // launches. The app tracker is then closed on io, and the disposables are cleared,
            // which disposes the main loop and runs its doOnDispose teardown.
            sdkScope.cancel()
            disposables.add(Completable
                .fromCallable {
                    appTracker.close()
                    disposables.clear()
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { error ->
                        errorReporterWrapper.report("Error closing welredor", error)
                    }
                )
            )
        }
    }

    /**
     * Called from the main loop each time the configuration turns enabled. It assigns the lateinit
     * database and repository and builds fresh Retrofit clients around the shared Moshi and CDN
     * instance.
     */
    private fun createDependencies(configuration: SdkConfiguration): RunningDependencies {
        // if a handler was not previously set, set one
        if (RxJavaPlugins.getErrorHandler() == null) {
            setGlobalErrorHandler()
        }

        // DB
        database = createDatabase(context, configuration.organisationId)

        // Limit the stored events on startup when the feature flag is enabled
        if (configuration.featureFlagLimitEventsOnStartup) {
            // The limit comes from the configuration and is applied once, before the rest of the
            // dependencies are built.
            database.eventDao().limitEvents(configuration.eventsCacheSizeLimit)
        }

        repository = RepositoryImpl(configuration.organisationId, context, moshi)

        // API and CACHED_API differ only in whether responses go through the shared OkHttp cache.
        val apiRetrofit = createRetrofitBuilder(EndpointType.API)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        val cachedApiRetrofit = createRetrofitBuilder(EndpointType.CACHED_API)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        // Given to RunningDependencies without a converter factory, unlike the other clients built
        // here.
        val cdnRetrofitBuilder = createRetrofitBuilder(EndpointType.CDN)

        // clientContextProvider fills two parameters. The three chance values are taken from the
        // configuration unchanged.
        return RunningDependencies(
            workspaceId,
            context,
            apiRetrofit,
            cachedApiRetrofit,
            cdnRetrofit,
            cdnRetrofitBuilder,
            moshi,
            configProvider,
            userAgentProvider,
            platformProvider,
            networkConnectivityProvider,
            repository,
            database,
            metricUpdater,
            aliasProviders,
            logger,
            engineFactoryCreator(moshi),
            networkErrorHandler,
            clientContextProvider,
            clientContextProvider,
            enableMetricDateTime,
            configuration.eventSyncMigrationChance,
            configuration.optimisedRhinoChance,
            configuration.nativeSegmentationChance,
            debugActionRecorder,
            sdkScope
        )
    }

    private fun setGlobalErrorHandler() {
        RxJavaPlugins.setErrorHandler(globalRxErrorHandler)
    }

    /**
     * Each call builds its own OkHttpClient from the EndpointType flags. Interceptors run in the
     * order they are added. Traced: CDN gets the cache, strips Cache-Control and uses cdnBaseUrl.
     * API gets the Authorization header and the metric interceptor on baseUrl. CACHED_API gets the
     * cache plus both API extras.
     */
    private fun createRetrofitBuilder(endpointType: EndpointType): Retrofit.Builder {
        val okHttpClient = OkHttpClient.Builder()
            .mapIf(endpointType.cached, UseSdkCache(this))
            .mapIf(endpointType.overrideCacheHeader) {
                // Strips Cache-Control from outgoing CDN requests before the request is sent.
                it.addInterceptor { chain ->
                    val newRequest = chain.request().newBuilder()
                        .removeHeader("Cache-Control")
                        .build()
                    chain.proceed(newRequest)
                }
            }
            .mapIf(endpointType.apiUrl) {
                // Adds the Authorization header built from apiKey and workspaceId to every api-url
                // request.
                it.addInterceptor { chain ->
                    val newRequest = chain.request().newBuilder()
                        .header("Authorization", "type=public-auth key=$apiKey org=$workspaceId workspace=$workspaceId")
                        .build()
                    chain.proceed(newRequest)
                }
            }
            .addInterceptor(
                DefaultHeadersInterceptor(
                    userAgentProvider,
                    platformProvider,
                    apiKey,
                    context.packageName.orEmpty()
                )
            )
            .mapIf(endpointType.interceptMetrics, AddMetricInterceptor(this))
            .addLoggingInterceptor()
            .build()

        // apiUrl alone picks the host, so both API variants share baseUrl.
        val host = if (endpointType.apiUrl) baseUrl else cdnBaseUrl

        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(host)
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.create()
            )
    }

    /**
     * Applies f to the builder only when value is true, which keeps the builder chain above
     * linear.
     */
    private fun OkHttpClient.Builder.mapIf(
        value: Boolean,
        f: (OkHttpClient.Builder) -> OkHttpClient.Builder
    ): OkHttpClient.Builder {
        return if (value) {
            f(this)
        } else {
            this
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun logger(): Logger = logger

    /**
     * Registering null is how the stop, disable and dispose paths detach every alias provider.
     */
    private fun registerAliasProviders(aliasProviderService: AliasProviderService?) {
        aliasProviders.forEach { aliasProvider ->
            aliasProvider.register(aliasProviderService)
        }
    }

    /**
     * Detaches alias providers, completes the queue with null, reports the error and records it in
     * the metrics. The callers are the init failure, main loop failures and failures while the
     * loop starts.
     */
    internal fun stopWithError(message: String, error: Throwable) {
        registerAliasProviders(null)
        functionQueue.completeQueue(null)
        errorReporterWrapper.report(message, error)
        metricUpdater.updateMetrics(StoppedWithErrorMetricsUpdate(error))
    }

    /**
     * A missing package entry yields a null versionName, which is passed on as an empty string.
     */
    private fun isEnabled(configuration: SdkConfiguration): Boolean {
        val appVersionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (error: PackageManager.NameNotFoundException) {
            null
        }
        return isSdkEnabled(
            Build.MANUFACTURER,
            Build.VERSION.RELEASE,
            context.packageName,
            appVersionName ?: "",
            "1.8.2",
            configuration
        )
    }

    /**
     * Case-insensitive substring check on the literal. "productionNormal" does not contain
     * "overlay", so this returns false.
     */
    private fun isOverlayBuild() = "productionNormal".contains("overlay", ignoreCase = true)

    /**
     * Refuses to start once the disposables container has been disposed. The outer try catches
     * errors thrown while the loop is being assembled, for example from the configProvider chain.
     */
    private fun initialize() {
        if (disposables.isDisposed) {
            throw IllegalStateException("Welredor has already been initialized")
        }

        try {
            disposables.add(
                Completable.mergeArray(
                    configProvider.run(),
                    configProvider.configuration
                        .map {
                            // Each configuration is paired with its enabled decision.
                            // distinctUntilChanged compares only the Boolean, so new configs that
                            // keep the same state rebuild nothing. For example, true, true, false
                            // builds the dependencies once and tears them down once.
                            // switchMapCompletable disposes the previous branch on each flip.
                            isEnabled(it) to it
                        }
                        .distinctUntilChanged { (t1), (t2) -> t1 == t2 }
                        // Rebuild the running dependencies whenever the enabled state changes
                        .switchMapCompletable { (enabled, config) ->
                            if (enabled) {
                                // Publishes the new dependencies before anything that reads them
                                // starts, then resets the metrics to idle.
                                createDependencies(config).let { dependencies ->
                                    this@Sdk.dependencies = Some(dependencies)

                                    metricUpdater.updateMetrics(SdkMetricsIdleReset)

                                    // Casts the context to Application. Any other Context throws
                                    // ClassCastException inside switchMap, and that reaches
                                    // stopWithError through onError.
                                    val applicationMonitor = ApplicationMonitor(context as Application, appTracker)

                                    // mergeArray subscribes to the sources in array order. The
                                    // queue is therefore completed with the dependencies only
                                    // after alias registration, the monitors and the listeners
                                    // have been started.
                                    Completable.mergeArray(
                                        Completable.fromCallable {
                                            registerAliasProviders(dependencies.aliasProviderService)
                                        },
                                        applicationMonitor.monitor(),
                                        appTracker.monitor(),
                                        listenForActivationsChanges(dependencies),
                                        listenForCohortChanges(dependencies),
                                        Completable.fromCallable {
                                            functionQueue.completeQueue(dependencies)
                                        }
                                    )
                                }
                            } else {
                                // Disabled branch: pending queue work gets null and alias
                                // providers are detached.
                                Completable.fromCallable {
                                    functionQueue.completeQueue(null)
                                    registerAliasProviders(null)
                                }
                            }
                        }
                )
                    .doOnDispose {
                        // Runs when the loop is disposed, for example by close(). It marks the
                        // metrics as stopped and repeats the disabled-branch cleanup.
                        metricUpdater.updateMetrics(SdkMetricsStoppedReset)
                        functionQueue.completeQueue(null)
                        registerAliasProviders(null)
                    }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                        onError = { error ->
                            stopWithError("Unhandled error in main reactive loop", error)
                        }
                    )
            )
        } catch (error: Throwable) {
            stopWithError("Unhandled error starting main reactive loop", error)
        }
    }

    /**
     * Flags read by createRetrofitBuilder. overrideCacheHeader strips the request's Cache-Control
     * header, and interceptMetrics adds the metric interceptor.
     */
    private enum class EndpointType(
        val apiUrl: Boolean, // whether the network call is made to the api url or the cdn url
        val cached: Boolean, // whether the network call uses an okhttp cache
        val overrideCacheHeader: Boolean,
        val interceptMetrics: Boolean
    ) {
        /**
         * Cached CDN calls with no auth and no metric interceptor.
         */
        CDN(
            apiUrl = false,
            cached = true,
            overrideCacheHeader = true,
            interceptMetrics = false
        ),
        /**
         * Uncached api-url calls with auth and metrics.
         */
        API(
            apiUrl = true,
            cached = false,
            overrideCacheHeader = false,
            interceptMetrics = true
        ),
        /**
         * Like API but routed through the shared 1 MiB cache.
         */
        CACHED_API(
            apiUrl = true,
            cached = true,
            overrideCacheHeader = false,
            interceptMetrics = true
        )
    }

    companion object {
        /**
         * 1024 * 1024 = 1,048,576 bytes, the size given to the shared OkHttp cache.
         */
        private const val CACHE_SIZE_IN_BYTES: Long = 1024 * 1024
        private const val JITTER_TIMEOUT_IN_MS = 5000L
    }

    /**
     * Listens to the activations map from the running dependencies and caches it, together with
     * its numeric form, for the public getters. It is launched in sdkScope and wrapped as a
     * Completable, like the cohort listener.
     */
    private fun listenForActivationsChanges(runningDependencies: RunningDependencies): Completable {
        return runningDependencies
            .activationsProvider
            .activations()
            .onEach {
                // Non-numeric values are dropped per key. For example, {"a": ["3","x"]} stores
                // reactions {"a": [3]}, while activations keep the original map.
                val reactions = it.mapValues { entry ->
                    entry.value.mapNotNull { value ->
                        value.toIntOrNull()
                    }
                }
                currentWelredorInformationSyntax.setReactions(reactions)
                currentWelredorInformationSyntax.setActivations(it)
            }
            .catch {
                // Reports the error and ends this flow until the next rebuild.
                errorReporterWrapper.report("Error listening for activations changes", it)
            }
            .launchIn(sdkScope)
            .asCompletable(Dispatchers.IO)
    }
}

/**
 * Opens "<organisationId>.db". Upgrading from version 1 recreates the database, the listed
 * migrations cover versions 2 to 6 step by step, and any downgrade also recreates it.
 */
internal fun createDatabase(context: Context, organisationId: String): WelredorDb {
    return Room
        .databaseBuilder(context, WelredorDb::class.java, "$organisationId.db")
        .fallbackToDestructiveMigrationFrom(1)
        .addMigrations(
            WelredorDb.MIGRATION_2_3,
            WelredorDb.MIGRATION_3_4,
            WelredorDb.MIGRATION_4_5,
            WelredorDb.MIGRATION_5_6
        )
        .fallbackToDestructiveMigrationOnDowngrade()
        .build()
}

/**
 * Keeps config cache entries in a repository named "configs", which is independent of
 * organisation, and parses them as SdkConfiguration through the shared Moshi and error reporter.
 */
internal fun createConfigRepositoryAdapter(context: Context, moshi: Moshi, errorReporter: ErrorReporter): RepositoryAdapter<SdkConfiguration> =
    RepositoryAdapterFactory(
        RepositoryImpl("configs", context, moshi),
        moshi,
        errorReporter
    ).adapter(SdkConfiguration::class.java)

/**
 * Moshi consults the added factories in this order, before its built-in adapters, for Option,
 * Either, Pair, objects, dates and Platform values.
 */
internal fun createMoshi(): Moshi =
    Moshi.Builder()
        .add(OptionAdapterFactory)
        .add(EitherAdapterFactory)
        .add(PairAdapterFactory)
        .add(ObjectAdapterFactory)
        .add(DateAdapter)
        .add(PlatformAdapter)
        .build()

/**
 * Clears persistent data for the selected workspace. BE CAREFUL HERE.
 *
 * All state stored in databases and file storage will be cleared for your selected Workspace.
 */
@Deprecated(
    "Can cause database issues. Use welredor.clearPersistentData() instance method instead",
    level = DeprecationLevel.WARNING
)
/**
 * Room's clearAllTables refuses to run on the main thread, so this function must be called from a
 * worker thread.
 */
@WorkerThread
fun clearPersistentDataOfWorkspace(context: Context, workspaceId: UUID) {
    val workspaceIdAsString = workspaceId.toString()

    // Errors are ignored here
    val errorReporter = object : ErrorReporter {
        // A no-op reporter, so adapter errors here are swallowed and a bad cache entry behaves
        // like a missing one.
        override fun report(message: String, throwable: Throwable?) = Unit
    }
    val moshi = createMoshi()
    val configRepositoryAdapter = createConfigRepositoryAdapter(context, moshi, errorReporter)

    // The organisationId is found through the cached config stored under the workspace id string.
    // When no config is cached, nothing is cleared.
    configRepositoryAdapter
        .get(workspaceIdAsString)
        .toOption()
        .map { it.organisationId }
        .orNull()
        ?.let { organisationId ->
            // Clear database
            val db = createDatabase(context, organisationId)
            // The database is closed even if clearing fails. The file storage and cached config
            // steps below only run when clearing succeeds.
            try {
                db.clearAllTables()
            } finally {
                db.close()
            }

            // Clear filesystem storage
            RepositoryImpl(organisationId, context, moshi).clear()

            // Clear SDK configuration cache
            configRepositoryAdapter.store(workspaceIdAsString, null)
        }
}
