/*
 * Declares the Retrofit endpoints, each returning an RxJava Single: a batch post of tracked
 * events, a fetch of one user's events within optional bounds, and a GeoIP lookup.
 */
package com.welredor.android.event.api

import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.GetEventResponse
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface EventApi {

    /**
     * Every batch call sends this header and always carries sdkp=true, while enrich varies per
     * call.
     */
    @Headers("TrackRequestSizeMetric: sdk_events_batch_size_bytes")
    @POST("batch/events?sdkp=true")
    fun trackEvents(@Query("enrich") enrich: Boolean, @Body event: List<TrackEventBody>): Single<List<TrackBatchEventResponse>>

    /**
     * Retrofit leaves null query values out, so a call with only userId sends just user_id.
     */
    @GET("events")
    fun getEvents(
        @Query("user_id") userId: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): Single<List<GetEventResponse>>

    @GET("geoip")
    fun getGeoInformation(): Single<GeoIspInformation>
}
