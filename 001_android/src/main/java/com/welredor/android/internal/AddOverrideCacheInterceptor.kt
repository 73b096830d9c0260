/*
 * Adds the single shared OverrideCacheInterceptor object as an application interceptor to an
 * OkHttp builder and returns that builder.
 */
package com.welredor.android.internal

import com.welredor.android.network.OverrideCacheInterceptor
import okhttp3.OkHttpClient

private object AddOverrideCacheInterceptor :
    (OkHttpClient.Builder) -> OkHttpClient.Builder {
    override fun invoke(it: OkHttpClient.Builder) =
        it.addInterceptor(OverrideCacheInterceptor)
}
