/*
 * Selects which fetch failures permit a cache fallback: I/O failures and HTTP responses whose code
 * counts as a server error.
 */
package com.welredor.android.config

import com.welredor.android.common.isServerError

import java.io.IOException

import retrofit2.HttpException

internal fun Throwable.shouldTryRepository(): Boolean {
    return when (this) {
        is IOException -> true
        is HttpException -> this.code().isServerError()
        else -> false
    }
}
