/*
 * Returns the shared LoggerImpl object and sets its global log level to WARN on every call.
 */
package com.welredor.android.internal

import android.util.Log
import com.welredor.android.logging.LoggerImpl

internal object SdkLoggerProvider : () -> LoggerImpl {
    override fun invoke(): LoggerImpl {
        LoggerImpl.logLevel = Log.WARN
        return LoggerImpl
    }
}
