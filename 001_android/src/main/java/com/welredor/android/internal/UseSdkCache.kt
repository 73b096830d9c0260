/*
 * Configures an OkHttp builder to use the SDK's cache and returns that same builder.
 */
package com.welredor.android.internal

import okhttp3.OkHttpClient

internal class UseSdkCache(private val sdk: Sdk) : (OkHttpClient.Builder) -> OkHttpClient.Builder {
    override fun invoke(it: OkHttpClient.Builder) =
        it.cache(sdk.cache)
}
