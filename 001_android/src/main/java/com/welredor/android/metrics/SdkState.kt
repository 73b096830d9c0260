/*
 * Closed set of SDK lifecycle states; only Stopped carries data, an optional error.
 */
package com.welredor.android.metrics

import androidx.annotation.Keep

@Keep
sealed class SdkState {
    object Starting : SdkState()
    object Idle : SdkState()
    object Running : SdkState()
    data class Stopped(val error: Throwable?) : SdkState()
}
