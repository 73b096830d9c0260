/*
 * Contract for recording metrics, timing calls and API calls, and tracking memory.
 */
package com.welredor.android.metrics

internal interface MetricTracker {
    fun trackMetric(metric: Metric)
    fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T
    fun trackMemory()
}
