package com.welredor.android.logging

/**
 * The SDK's log. [v] and [d] are SDK logs; [i], [w] and [e] are publisher facing.
 */
interface Logger {
    fun setLogLevel(level: Int)

    fun v(throwable: Throwable? = null, message: () -> String)

    fun d(throwable: Throwable? = null, message: () -> String)

    fun i(throwable: Throwable? = null, message: () -> String)

    fun w(throwable: Throwable? = null, message: () -> String)

    fun e(throwable: Throwable? = null, message: () -> String)
}
