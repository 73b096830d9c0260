/*
 * Rewrites each outgoing request's Cache-Control to max-age=0 before passing it on. As a stateless
 * object, one instance serves every client.
 */
package com.welredor.android.network

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * An [Interceptor] that overrides the [Cache-Control][CacheControl] header of outgoing requests with max-age=0.
 */
object OverrideCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = addNoCacheHeader(chain.request())
        return chain.proceed(newRequest)
    }

    private fun addNoCacheHeader(request: Request): Request {
        // max-age=0 marks any cached response as stale, so the cache must revalidate with the
        // server before using it.
        val cacheControl = CacheControl.Builder()
                .maxAge(0, TimeUnit.SECONDS)
                .build()
        // cacheControl replaces any existing Cache-Control header rather than adding another.
        return request.newBuilder()
                .cacheControl(cacheControl)
                .build()
    }
}
