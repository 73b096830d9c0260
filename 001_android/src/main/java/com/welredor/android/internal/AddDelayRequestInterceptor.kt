/*
 * Adds an application interceptor to an OkHttp builder that delays requests using the SDK's jitter
 * end time and the system clock, then returns that builder.
 */
package com.welredor.android.internal

import com.welredor.android.network.DelayRequestInterceptor
import okhttp3.OkHttpClient

internal class AddDelayRequestInterceptor(private val sdk: Sdk) :
    (OkHttpClient.Builder) -> OkHttpClient.Builder {
    override fun invoke(it: OkHttpClient.Builder) =
        it.addInterceptor(DelayRequestInterceptor(sdk.jitterEndTime, CurrentTimeMillisProvider))
}
