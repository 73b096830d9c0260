/*
 * Immutable snapshot of SDK timing, event and segment counts, and lifecycle state.
 */
package com.welredor.android.metrics

import androidx.annotation.Keep

@Keep
data class SdkMetrics(
    val initTimeInMillis: Long,
    val eventsProcessingTimeInMillis: Long,
    val totalSegments: Int,
    val totalEvents: Int,
    val state: SdkState
) {
    companion object {
        /**
         * Zeroed timings and counts in the Starting state, the baseline before anything is
         * measured.
         */
        internal fun initial() = SdkMetrics(
            initTimeInMillis = 0L,
            eventsProcessingTimeInMillis = 0L,
            totalSegments = 0,
            totalEvents = 0,
            state = SdkState.Starting
        )
    }
}
