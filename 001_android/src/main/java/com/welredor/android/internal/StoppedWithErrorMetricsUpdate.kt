/*
 * Copies the metrics with the state set to Stopped, carrying the throwable given at construction;
 * the result is never null.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal class StoppedWithErrorMetricsUpdate(private val throwable: Throwable): (SdkMetrics) -> SdkMetrics? {
    override fun invoke(state: SdkMetrics): SdkMetrics? =
        state.copy(state = SdkState.Stopped(error = throwable))
}
