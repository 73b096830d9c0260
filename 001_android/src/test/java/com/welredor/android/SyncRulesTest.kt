package com.welredor.android

import arrow.core.None
import arrow.core.Option
import com.squareup.moshi.Moshi
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.DeviceId
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.engine.EngineEventTracker
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.QuerySegmentsProvider
import com.welredor.android.engine.StateSyncQueryStateProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.LoggerImpl
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.rhinoengine.NativeStateSyncEngine
import com.welredor.android.rhinoengine.RhinoEngineFactory
import com.welredor.android.state.LegacyStateSynchroniserImpl
import com.welredor.android.state.StateSynchroniserImpl
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/** The rules of the SDK's background work: event processing, state sync and connectivity. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    /**
     * trackTime and trackApiCall run the function and return its result without recording
     * anything.
     */
    private val metrics = object : MetricTracker {
        override fun trackMetric(metric: Metric) {}
        override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T = func()
        override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T = func()
        override fun trackMemory() {}
    }

    /**
     * Every transformer returns its stream unchanged, so an error reaches the subscriber at once
     * with no retry or logging.
     */
    private val errors = object : NetworkErrorHandler {
        override fun <T> retryWhenConnected() = SingleTransformer<T, T> { it }
        override suspend fun <T> retryWhenConnected(body: suspend () -> T): T = body()
        override fun <T> logError(reportClientErrors: Boolean, errorMessageFunc: () -> String) = SingleTransformer<T, T> { it }
        override fun logErrorCompletable(reportClientErrors: Boolean, errorMessageFunc: () -> String) =
            io.reactivex.CompletableTransformer { it }
        override fun <T> Flow<T>.retryWhenConnectedFlow(): Flow<T> = this
    }

    /**
     * Keeps one value in memory. getRaw is just the value's toString, or null when nothing is
     * stored.
     */
    private class Stored<T>(var value: T? = null) : NamedRepositoryAdapter<T> {
        override fun get(): T? = value
        override fun store(value: T?) { this.value = value }
        override fun getRaw(): String? = value?.toString()
    }

    private val noErrors = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) {}
    }

    private val device = object : DeviceIdProvider {
        override val deviceId = DeviceId("device-1")
    }

    /** Answers each post with the next of `answers`, and keeps what was posted. */
    private class Api(vararg answers: Single<Option<StateResponse>>) : QueryStateApi {
        /**
         * Answers are taken from the front in order. A post after the last answer throws
         * IndexOutOfBoundsException from removeAt.
         */
        val answers = answers.toMutableList()
        val posts = mutableListOf<Pair<StateBody, Boolean>>()
        override fun synchroniseState(state: StateBody, fetchUnseen: Boolean) = next(state, fetchUnseen)
        override fun synchroniseLegacyState(state: StateBody, fetchUnseen: Boolean) = next(state, fetchUnseen)
        private fun next(state: StateBody, fetchUnseen: Boolean): Single<Option<StateResponse>> {
            // Posts are recorded under a lock because they can arrive from the synchroniser's
            // threads.
            synchronized(posts) { posts += state to fetchUnseen }
            return answers.removeAt(0)
        }
    }

    /**
     * Returns quietly at the deadline, so the assertion that follows reports the failure.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun aBatchThatComesBeforeTheSessionIsProcessedOnceTheSessionIsKnown() {
        // A BehaviorSubject replays its latest session to late subscribers, but none exists until
        // the test sends one.
        val session = BehaviorSubject.create<UserIdAndSessionId>()
        val source = PublishSubject.create<List<EventEntity>>()
        val processed = mutableListOf<List<Event>>()
        val processor = EventProcessor(
            object : SessionIdProvider { override fun sessionIdObservable(): Observable<UserIdAndSessionId> = session },
            metrics, source, LoggerImpl
        )
        // Events reach the engine on a single-thread scheduler, so the list is filled under a
        // lock.
        processor.process(
            object : EngineEventTracker { override fun processEvents(events: List<Event>) { synchronized(processed) { processed += events } } },
            object : EngineScheduler { override fun engineScheduler() = Schedulers.single() },
            object : QuerySegmentsProvider { override fun querySegmentsObservable() = Observable.just("u1" to listOf("2")) }
        ).subscribe()
        val event = EventEntity(7, null, "open", Date(0), null, null, emptyList(), emptyMap(), EventEntity.UNPUBLISHED)

        // The batch arrives while no session is known yet.
        source.onNext(listOf(event))
        session.onNext(UserIdAndSessionId("u1", "s1"))
        await { processed.isNotEmpty() }
        // The batch is processed only after the session arrives, with its session id s1, and is
        // not dropped.
        assertEquals(listOf("s1"), processed.flatten().map { it.sessionId })
    }

    @Test
    fun aLegacyStatePostedWhileAnEarlierOneIsSentStaysStoredUntilItIsSent() {
        val first = SingleSubject.create<Option<StateResponse>>()
        val second = SingleSubject.create<Option<StateResponse>>()
        val stored = Stored<Pair<String, String>>()
        // Two pending answers let the test decide when each post completes or fails.
        val synchroniser = LegacyStateSynchroniserImpl(stored, device, Api(first, second), errors)
        // The synchroniser's io work runs on this thread, in order.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            // Subscribing first lets the synchroniser pick up the posts that follow.
            synchroniser.synchronise().subscribe()
            synchroniser.postLegacyState("u1", "old")
            // The new state is posted while the old one is still waiting for its answer.
            synchroniser.postLegacyState("u1", "new")
            first.onSuccess(None)
            // The send of the new state fails, and the pass-through error handler does not retry
            // it.
            second.onError(java.io.IOException("offline"))
        } finally {
            // The reset sits in finally so the trampoline io scheduler cannot leak into other
            // tests.
            RxJavaPlugins.reset()
        }
        // The failed new state stays stored so it can still be sent. The earlier send did not
        // overwrite or clear it.
        assertEquals("u1" to "new", stored.value)
    }

    @Test
    fun unseenEventsAreFetchedAgainEachTimeTheWaitHasPassed() {
        val moshi = Moshi.Builder().build()
        val engine = NativeStateSyncEngine(moshi, RhinoEngineFactory(moshi), noErrors, LoggerImpl)
        // The engine is loaded with the native workspace's query project from the stubs data.
        engine.create(File("../stubs/data/queries/$NATIVE-multiplatform-5.json").readText())
        // A debounce of 0 sends each state at once. Fetching unseen events waits 60 seconds
        // between fetches.
        val config = SdkConfiguration("org", stateSyncDebounceInSeconds = 0, stateSyncFetchUnseenWaitInSeconds = 60)
        val configs = object : ConfigProvider {
            override val configuration: Observable<SdkConfiguration> = Observable.just(config)
            // Reading the flow fails the test, so the synchroniser must take its configuration
            // from the observable.
            override val configurationFlow: Flow<SdkConfiguration> get() = error("not read")
            override fun clearConfig() {}
        }
        val states = BehaviorSubject.create<Pair<String, Map<String, QueryState.StateSyncQueryState>>>()
        // The synchroniser reads time only through the lambda below, so the test moves time by
        // changing this value in milliseconds.
        var now = 1_000_000L
        // Three answers, one more than the posts expected.
        val api = Api(Single.just(None), Single.just(None), Single.just(None))
        StateSynchroniserImpl(Stored(), Stored(), device, configs, api, errors, metrics) { now }
            .synchronise(engine, object : StateSyncQueryStateProvider { override val queryStatesObservable = states }, engine)
            .subscribe()

        // The first sync, for a new user, fetches; one within the wait and with nothing new sends nothing.
        states.onNext("u1" to emptyMap())
        await { api.posts.size == 1 }
        // The second state is for the same user, within the wait, and has nothing new. The 300 ms
        // sleep gives a wrongly sent post time to show.
        states.onNext("u1" to emptyMap())
        Thread.sleep(300)
        // Adding 61 000 ms moves past the 60-second wait, so the next state fetches again.
        now += 61_000
        states.onNext("u1" to emptyMap())
        await { api.posts.size == 2 }
        // Both posts asked for unseen events: the first because the user is new, the second
        // because the wait had passed.
        assertEquals(listOf(true, true), api.posts.map { it.second })
    }

    @Test
    fun theStatusIsReadAtOnceWhenTheJitterEndedLongAgo() {
        // The lazy 1 000 and the lambda giving one day in milliseconds are the times the provider
        // compares. With them the test expects a status without any wait.
        val provider = NetworkConnectivityProviderImpl(
            RuntimeEnvironment.getApplication(),
            noErrors,
            GlobalScope,
            lazyOf(1_000L),
            { TimeUnit.DAYS.toMillis(1) }
        )
        // NOT_CONNECTED is skipped and the first other status is taken within five seconds. A
        // longer wait fails with a timeout.
        val status = provider.observable.filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .timeout(5, TimeUnit.SECONDS).blockingFirst()
        // Mobile is the network Robolectric reports by default.
        assertEquals(NetworkConnectivityProvider.Status.MOBILE, status)
    }
}
