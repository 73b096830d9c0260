/*
 * Retrofit interface that fetches one workspace's lookalike data as an RxJava Single, with the
 * workspace id forming the JSON file name.
 */
package com.welredor.android.lookalike.api

import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface LookalikeDataApi {
    @GET("models/{workspaceId}-models.json")
    fun getLookalikes(@Path("workspaceId") workspaceId: String): Single<LookalikeData>
}
