/*
 * Declares a Retrofit call that POSTs an IdentifyBody to the relative identify path and returns
 * the IdentifyResponse as an RxJava Single.
 */
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.api.model.IdentifyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

internal interface IdentifyApi {
    @POST("identify")
    fun identify(@Body body: IdentifyBody): Single<IdentifyResponse>
}
