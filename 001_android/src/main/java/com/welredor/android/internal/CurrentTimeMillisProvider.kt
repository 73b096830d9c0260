/*
 * Clock function returning epoch milliseconds; AddDelayRequestInterceptor passes it to the delay
 * interceptor.
 */
package com.welredor.android.internal

internal object CurrentTimeMillisProvider : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
