/*
 * Returns a copy of the given metrics with the state set to Idle and all other fields unchanged.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object SdkIdleMetrics : (SdkMetrics) -> SdkMetrics? {
    override fun invoke(it: SdkMetrics) = it.copy(state = SdkState.Idle)
}
