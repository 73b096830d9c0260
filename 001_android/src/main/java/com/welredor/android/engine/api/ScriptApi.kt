/*
 * Retrofit endpoints that each fetch one workspace file as a string, with the workspace id filled
 * into the relative path.
 */
package com.welredor.android.engine.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface ScriptApi {

    @GET("android/{workspaceId}-android-4.js")
    fun getEventSyncScript(@Path("workspaceId") workspaceId: String): Single<String>

    @GET("android/{workspaceId}-android-5.js")
    fun getStateSyncScript(@Path("workspaceId") workspaceId: String): Single<String>

    @GET("queries/{workspaceId}-multiplatform-5.json")
    fun getNativeStateSyncJson(@Path("workspaceId") workspaceId: String): Single<String>
}
