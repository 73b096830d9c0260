package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker

/**
 * Metric tracker that wraps an SDK, that can be used in library classes to track metrics safely.
 */
internal class SdkMetricTrackerWrapper(private val sdk: Sdk) : MetricTracker {

    // The SDK's metric tracker, present only while the SDK is running
    private fun lazyMetricTrackerToOption(): Option<MetricTracker> =
        sdk.dependencies.map(RunningDependenciesMetricTracker)

    /**
     * Without a tracker the metric is dropped.
     */
    override fun trackMetric(metric: Metric) =
        lazyMetricTrackerToOption().fold({ }, { it.trackMetric(metric) })

    /**
     * Without a tracker func still runs, untimed, and create is never called.
     */
    override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T =
        lazyMetricTrackerToOption().fold({ func() }, { it.trackTime(func, create) })

    /**
     * Without a tracker func still runs and its result is returned.
     */
    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T =
        lazyMetricTrackerToOption().fold({ func() }, { it.trackApiCall(name, func) })

    /**
     * Without a tracker nothing happens.
     */
    override fun trackMemory() =
        lazyMetricTrackerToOption().fold({ }, { it.trackMemory() })
}
