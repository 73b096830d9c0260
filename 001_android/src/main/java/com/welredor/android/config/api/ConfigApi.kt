/*
 * Retrofit interface that fetches the SDK configuration JSON for one workspace and emits it once
 * as an RxJava Single.
 */
package com.welredor.android.config.api

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface ConfigApi {
    @GET("android/{workspaceId}-android-5-configuration.json")
    fun getConfiguration(@Path("workspaceId") workspaceId: String): Single<SdkConfiguration>
}
