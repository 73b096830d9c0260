/*
 * Extracts the metricTracker from RunningDependencies, and can be used as a mapping function over
 * the optional dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.MetricTrackerImpl

internal object RunningDependenciesMetricTracker : (RunningDependencies) -> MetricTrackerImpl {
    override fun invoke(it: RunningDependencies) = it.metricTracker
}
