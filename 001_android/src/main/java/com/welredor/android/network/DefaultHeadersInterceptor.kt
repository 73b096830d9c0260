/*
 * Adds six fixed headers to every request before passing it down the chain: a user agent, an API
 * key, the platform name, an application id, a fixed version string and a JSON content type. The
 * API key and application id are fixed at construction; the user agent and platform are read from
 * the providers on each call.
 */
package com.welredor.android.network

import com.welredor.android.common.UserAgentProvider
import com.welredor.android.context.PlatformProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An [Interceptor] that adds standard headers to outgoing requests. These are:
 *
 *  * User-Agent
 *  * X-API-Key
 *  * X-Platform
 *  * X-Application-Id
 *  * X-Version
 *  * Content-Type
 */
class DefaultHeadersInterceptor(
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider,
    private val apiKey: String,
    private val applicationId: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // addHeader appends rather than replaces, so a header the request already carries, such as
        // User-Agent, is sent with both values.
        return chain.proceed(request
                .newBuilder()
                .addHeader("User-Agent", userAgentProvider.userAgent)
                .addHeader("X-API-Key", apiKey)
                .addHeader("X-Platform", platformProvider.platform.nameString)
                .addHeader("X-Application-Id", applicationId)
                .addHeader("X-Version", "1.8.2 (49)")
                .addHeader("Content-Type", "application/json")
                .build())
    }
}
