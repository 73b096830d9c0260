package com.welredor.android.errorreporting

/**
 * Receives the SDK's errors; the implementations record and publish them.
 */
interface ErrorReporter {
    fun report(message: String, throwable: Throwable? = null)
}
