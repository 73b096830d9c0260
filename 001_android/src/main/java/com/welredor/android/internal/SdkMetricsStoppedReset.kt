/*
 * Copies the metrics with the state set to Stopped with no error, keeping other fields; the result
 * is never null.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object SdkMetricsStoppedReset: (SdkMetrics) -> SdkMetrics?{
    override fun invoke(state: SdkMetrics): SdkMetrics? =
        state.copy(state = SdkState.Stopped(error = null))
}
