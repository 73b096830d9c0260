package com.welredor.android.internal

import com.welredor.android.logging.LoggerImpl

internal object SdkLoggerProvider : () -> LoggerImpl {
    override fun invoke(): LoggerImpl {
        // Overwrites the shared LoggerImpl level on every call, replacing any earlier setting.
        LoggerImpl.logLevel = 5
        return LoggerImpl
    }
}
