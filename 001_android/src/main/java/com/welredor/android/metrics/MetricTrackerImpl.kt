/*
 * Samples and persists SDK metrics, and keeps public SDK statistics up to date. Callers push
 * metrics through trackMetric or the timing and memory helpers. Each metric first updates the
 * shared SdkMetrics through MetricUpdater, then goes into a subject. Once track() is subscribed,
 * the subject combines each metric with the latest config, the user's sampling chance, and the
 * event and segment counts. A metric is written to the database only if the user falls inside the
 * sampling rate and the cache is below its size limit.
 */
package com.welredor.android.metrics

import android.os.Looper
import android.os.SystemClock
import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple5
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.metrics.db.MetricDao
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date

internal class MetricTrackerImpl(
    private val queryStatesObservable: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val userIdProvider: UserIdProvider,
    private val metricChanceRepository: NamedRepositoryAdapter<Pair<String, Int>>,
    private val eventDao: EventDao,
    private val metricDao: MetricDao,
    private val clientContext: ClientContextProvider,
    private val errorReporter: ErrorReporter,
    private val metricUpdater: MetricUpdater,
    private val randomNumberFrom1To100GeneratorFunc: () -> Int,
    private val currentDateFunc: () -> Date
) : MetricTracker {

    private val metricPublishSubject = PublishSubject.create<Metric>()

    /**
     * withLatestFrom drops any metric that arrives before every source has emitted once;
     * startWith(0) stops the segment count from holding metrics back. Metrics pushed before
     * subscription are lost, because a PublishSubject does not replay.
     */
    internal fun track(): Completable {
        val userMetricChance = userIdProvider.userIdObservable()
            .flatMapSingle {
                getMetricChance(it)
            }

        // The count comes from a single query, so it emits once and the value never refreshes.
        val totalEvents = eventDao.countEvents().toObservable()

        val totalSegments = queryStatesObservable.map { it.filter { (_, state) -> state.isSegment() }.size }
            .startWith(0)

        // If any upstream fails, onErrorComplete ends tracking silently and later metrics are
        // ignored.
        return metricPublishSubject
            .withLatestFrom(
                configProvider.configuration,
                userMetricChance,
                totalEvents,
                totalSegments,
                Function5 { metric: Metric, config: SdkConfiguration, metricChance: Int, totalE: Int, totalS: Int -> Tuple5(metric, config, metricChance, totalE, totalS) }
            )
            .doOnNext { (_, _, _, totalE, totalS) ->
                metricUpdater.updateMetrics {
                    it.copy(totalSegments = totalS, totalEvents = totalE)
                }
            }
            .flatMapCompletable { (metric, config, metricChance, totalE, totalS) ->
                recordMetric(metric, metricChance, totalS, totalE, config)
            }
            .onErrorComplete()
    }

    override fun trackMetric(metric: Metric) {
        metricUpdater.updateMetrics { updatePublicMetric(metric, it) }

        // Rx subjects need serialized onNext calls, so this lock keeps concurrent callers from
        // emitting at the same time.
        synchronized(metricPublishSubject) {
            metricPublishSubject.onNext(metric)
        }
    }

    /**
     * Returns null for metrics that don't affect public statistics. For example, an initialisation
     * value of 1.5 seconds becomes initTimeInMillis 1500 and sets the state to Running.
     */
    private fun updatePublicMetric(metric: Metric, current: SdkMetrics): SdkMetrics? = when {
        metric.name == "sdk_initialisation_task_duration_seconds" -> current.copy(
            initTimeInMillis = metric.value.convertToMillis(),
            state = SdkState.Running
        )

        metric.name == "sdk_events_querylanguage_seconds" -> current.copy(
            eventsProcessingTimeInMillis = metric.value.convertToMillis()
        )

        else -> null // nothing to do
    }

    /**
     * Truncates toward zero, so 0.0019 seconds becomes 1 ms.
     */
    private fun Double.convertToMillis(): Long = (this * 1000).toLong()

    override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T {
        val start = SystemClock.elapsedRealtime()
        // If func throws, the exception propagates and no metric is tracked.
        val result = func()
        trackMetric(create(SystemClock.elapsedRealtime() - start))

        return result
    }

    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T {
        val start = SystemClock.elapsedRealtime()
        val result = func()
        trackMetric(
            Metric.functionCallDuration(
                name,
                SystemClock.elapsedRealtime() - start,
                Looper.myLooper() == Looper.getMainLooper()
            )
        )

        return result
    }

    override fun trackMemory() {
        val runtime = Runtime.getRuntime()
        // For example, totalMemory 128 MB and freeMemory 64 MB give 64 MB used and a fraction of
        // 0.5.
        val used = runtime.totalMemory() - runtime.freeMemory()
        trackMetric(Metric.memoryUsedInBytes(used))
        trackMetric(Metric.memoryUsedAsFraction(used.toDouble() / runtime.totalMemory()))
    }

    private fun recordMetric(
        metric: Metric,
        metricChance: Int,
        totalS: Int,
        totalE: Int,
        config: SdkConfiguration
    ): Completable {
        return Completable.fromAction {
            try {
                // The chance is 1 to 100. With a sampling rate of 10, only users who drew 1 to 10
                // are recorded, which is roughly 10% of users.
                val shouldTrackMetrics = metricChance <= config.userMetricSamplingRate
                if (shouldTrackMetrics && metricDao.countMetrics() < config.metricCacheSizeLimit) {
                    metricDao.insert(
                        totalE,
                        totalS,
                        clientContext.url(),
                        metric.name,
                        metric.value,
                        metric.labels,
                        currentDateFunc()
                    )
                }
            } catch (t: Throwable) {
                // Failures are reported here instead of propagated, so one failed insert doesn't
                // end the track() stream.
                errorReporter.report("Cannot persist metric", t)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Keeps one stored (userId, chance) pair, so each user keeps a stable draw. When the user
     * changes, the stored pair is replaced with a fresh random number.
     */
    private fun getMetricChance(userId: String): Single<Int> {
        return Single.fromCallable {
            val metricChance = metricChanceRepository.get()
                .toOption()
                .filter { (key, _) -> key == userId }
                .map { (_, value) -> value }

            when (metricChance) {
                is None -> {
                    val number = randomNumberFrom1To100GeneratorFunc()
                    metricChanceRepository.store(Pair(userId, number))
                    number
                }
                is Some -> metricChance.t
            }
        }
            .subscribeOn(Schedulers.io())
    }
}
