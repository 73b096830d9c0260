/*
 * Copies the metrics with only the state changed to Idle, keeping all other fields; despite the
 * nullable type it never returns null.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object SdkMetricsIdleReset: (SdkMetrics) -> SdkMetrics?{
    override fun invoke(state: SdkMetrics): SdkMetrics? =
        state.copy(state = SdkState.Idle)
}
