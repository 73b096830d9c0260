package com.welredor.android.logging

import android.util.Log
import arrow.core.getOrElse
import arrow.core.toOption

internal object LoggerImpl : Logger {
    /**
     * Defaults to ERROR. Verbose, debug, info and warn logs are dropped until the level is
     * lowered, unless Log.isLoggable enables a public log.
     */
    internal var logLevel = Log.ERROR

    /**
     * Logging level to match Android's [Log]. This can be set to the following:
     * * [Log.VERBOSE]
     * * [Log.DEBUG]
     * * [Log.INFO]
     * * [Log.WARN]
     * * [Log.ERROR]
     *
     * Publisher facing logs are also emitted when [Log.isLoggable] allows them for their tag.
     *
     * [v] and [d], which are intended to be used as SDK logs, only respect the log level set.
     */
    override fun setLogLevel(level: Int) {
        logLevel = level
    }

    /**
     * Log verbose. Used for SDK related information.
     */
    override fun v(throwable: Throwable?, message: () -> String) =
        prepareLog(INTERNAL_LOG_TAG, Log.VERBOSE, message, throwable)

    /**
     * Log debug. Used for SDK related information.
     */
    override fun d(throwable: Throwable?, message: () -> String) =
        prepareLog(INTERNAL_LOG_TAG, Log.DEBUG, message, throwable)

    /**
     * Log info. Used for publisher facing information.
     */
    override fun i(throwable: Throwable?, message: () -> String) =
        prepareLog(PUBLIC_LOG_TAG, Log.INFO, message, throwable)

    /**
     * Log warning. Used for publisher facing information.
     */
    override fun w(throwable: Throwable?, message: () -> String) =
        prepareLog(PUBLIC_LOG_TAG, Log.WARN, message, throwable)

    /**
     * Log error. Used for publisher facing information.
     */
    override fun e(throwable: Throwable?, message: () -> String) =
        prepareLog(PUBLIC_LOG_TAG, Log.ERROR, message, throwable)

    private fun prepareLog(
        tag: String,
        priority: Int,
        message: () -> String,
        throwable: Throwable?
    ) {
        // Any tag other than the two constants is dropped without output.
        when (tag) {
            PUBLIC_LOG_TAG -> {
                // A public log passes if either check allows it. For example, with the level at
                // ERROR, a WARN still prints when Log.isLoggable enables the Welredor tag at
                // WARN.
                if (priority >= logLevel || Log.isLoggable(tag, priority)) {
                    // message is invoked only after the log passes the filter, so filtered logs
                    // never build their string. A throwable's stack trace is appended after a
                    // newline.
                    val fullMessage = throwable
                        .toOption()
                        .map { message() + '\n' + getStackTraceString(it) }
                        .getOrElse { message() }
                    log(tag, priority, fullMessage)
                }
            }
            INTERNAL_LOG_TAG -> {
                // Internal logs ignore Log.isLoggable and depend only on the level set here.
                if (priority >= logLevel) {
                    val fullMessage = throwable
                        .toOption()
                        .map { message() + '\n' + getStackTraceString(it) }
                        .getOrElse { message() }
                    log(tag, priority, fullMessage)
                }
            }
        }
    }
}
