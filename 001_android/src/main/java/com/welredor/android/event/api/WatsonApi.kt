/*
 * Retrofit endpoint that GETs watson information for a URL, with the classify flag sent as a query
 * parameter.
 */
package com.welredor.android.event.api

import com.welredor.android.event.api.model.WatsonInformation

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface WatsonApi {

    @GET("watson")
    fun getWatsonInformation(@Query("url") url: String, @Query("classify") classify: Boolean): Single<WatsonInformation>
}
