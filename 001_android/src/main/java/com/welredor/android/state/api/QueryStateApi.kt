/*
 * Retrofit interface with two POST calls that send a StateBody plus a fetch_unseen query flag and
 * emit the reply as an optional StateResponse in a Single.
 */
package com.welredor.android.state.api

import arrow.core.Option
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface QueryStateApi {
    @POST("/v1.0/state")
    fun synchroniseState(@Body state: StateBody, @Query("fetch_unseen") fetchUnseen: Boolean): Single<Option<StateResponse>>

    /**
     * Same body and flag as synchroniseState; only the path differs.
     */
    @POST("/v1.0/state/legacy")
    fun synchroniseLegacyState(
        @Body state: StateBody,
        @Query("fetch_unseen") fetchUnseen: Boolean
    ): Single<Option<StateResponse>>
}
