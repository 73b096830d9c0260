/*
 * Retrofit endpoint that posts a metrics body and reports the outcome through a Completable.
 */
package com.welredor.android.metrics.api

import com.welredor.android.metrics.api.models.MetricBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface MetricApi {

    /**
     * A null referrer leaves the header out of the request.
     */
    @POST("internal/metrics")
    fun trackMetrics(
        @Header("referer") referrer: String?,
        @Body metrics: MetricBody
    ): Completable
}
