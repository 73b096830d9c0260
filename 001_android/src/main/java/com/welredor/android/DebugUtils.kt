/*
 * Adds no interceptor, because the extension returns the same builder unchanged.
 */
package com.welredor.android

import okhttp3.OkHttpClient

internal fun OkHttpClient.Builder.addLoggingInterceptor(): OkHttpClient.Builder {
    return this
}
