package com.welredor.android.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails requests with an [IOException] while the jitter period has not yet ended.
 */
internal class DelayRequestInterceptor(
        private val jitterTimeEnd: Lazy<Long>,
        private val currentTimeFunc: () -> Long
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // If the jitter period hasn't ended yet, we shouldn't make a request
        if (jitterTimeEnd.value > currentTimeFunc()) {
            // An IOException reaches the caller as an ordinary network failure. Both times must
            // come from the same clock and unit.
            throw IOException()
        }

        return chain.proceed(chain.request())
    }
}
