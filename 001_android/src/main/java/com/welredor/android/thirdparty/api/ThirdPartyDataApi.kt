/*
 * Declares Retrofit endpoints: one POSTs a user-id map and gets back a map of string lists, and
 * the other POSTs a usage report and expects no response body.
 */
package com.welredor.android.thirdparty.api

import com.welredor.android.thirdparty.api.model.ThirdPartyDataBody
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

internal interface ThirdPartyDataApi {

    /**
     * The Single emits the decoded map once, or errors if the call or the decoding fails.
     */
    @POST("tpd")
    fun getData(@Body body: ThirdPartyDataBody): Single<Map<String, List<String>>>

    @POST("tpd/usage")
    fun reportUsage(
        @Body body: ThirdPartyDataUsageBody
    ): Completable
}
