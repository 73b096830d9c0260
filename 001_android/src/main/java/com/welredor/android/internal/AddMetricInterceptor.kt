/*
 * Registers a MetricInterceptor built on the SDK's metric tracker wrapper as a network
 * interceptor, which OkHttp runs only for requests that reach the network.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.MetricInterceptor
import okhttp3.OkHttpClient

internal class AddMetricInterceptor(private val sdk: Sdk) : (OkHttpClient.Builder) -> OkHttpClient.Builder {
    override fun invoke(it: OkHttpClient.Builder) =
        it.addNetworkInterceptor(
            MetricInterceptor(sdk.metricTrackerWrapper)
        )
}
