/*
 * Declares the contract for storing an error entity under a quota, returning Unit or a failure. A
 * companion invoke builds ErrorRecorderImpl from a DAO, a config provider and a millisecond clock.
 */
package com.welredor.android.internal.errorreporting

import arrow.core.Either
import com.welredor.android.config.ConfigProvider
import com.welredor.android.internal.errorreporting.db.ErrorDao
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity

internal interface ErrorRecorder {
    suspend fun recordError(error: ErrorEntity): Either<RecordErrorFailure, Unit>

    /**
     * ErrorQuotaReached means the error was declined, while Other wraps any exception thrown while
     * recording.
     */
    sealed class RecordErrorFailure {
        object ErrorQuotaReached : RecordErrorFailure()
        data class Other(val e: Throwable) : RecordErrorFailure()
    }

    companion object {
        internal operator fun invoke(
            errorDao: ErrorDao,
            configProvider: ConfigProvider,
            currentTimeFunc: () -> Long
        ): ErrorRecorder = ErrorRecorderImpl(errorDao, configProvider, currentTimeFunc)
    }
}
