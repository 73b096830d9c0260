/*
 * OkHttp interceptor that records a request's body size under the metric name given in a tracking
 * header. When both values are present it tracks the size and forwards the request without that
 * header; otherwise the request passes through unchanged.
 */
package com.welredor.android.metrics

import arrow.core.Option
import arrow.core.toOption
import okhttp3.Interceptor
import okhttp3.Response

internal class MetricInterceptor(val metricTracker: MetricTracker) : Interceptor {

    companion object {
        const val HEADER_TRACK_REQUEST_SIZE_METRIC = "TrackRequestSizeMetric"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Some only when both headers exist and Content-Length parses as an Int; a missing or
        // non-numeric length yields None.
        val requestMetricName: Option<Pair<String, Int>> = request.header(HEADER_TRACK_REQUEST_SIZE_METRIC).toOption()
            .flatMap { metricName ->
                request.header("Content-Length").toOption().flatMap {
                    it.toIntOrNull().toOption()
                }.map { (metricName to it) }
            }

        // fold runs the first lambda for None and the second for Some, so each path calls proceed
        // exactly once.
        val response = requestMetricName.fold(
            {
                chain.proceed(request)
            },
            {
                val (metricName, contentLength) = it
                // The metric is tracked before the request proceeds, so it is recorded even if the
                // call then fails.
                metricTracker.trackMetric(
                    Metric.requestSizeInBytes(
                        name = metricName,
                        size = contentLength
                    )
                )

                // The tracking header is only meant for this interceptor, so strip it before sending
                val newRequest = request.newBuilder()
                    .headers(
                        request.headers
                            .newBuilder()
                            .removeAll(HEADER_TRACK_REQUEST_SIZE_METRIC)
                            .build()
                    )
                    .build()

                chain.proceed(newRequest)
            }
        )

        return response
    }
}
