package com.welredor.android.metrics

/**
 * Applies a change to the shared SdkMetrics, where a null result means no change.
 */
internal interface MetricUpdater {
    fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?)
}
