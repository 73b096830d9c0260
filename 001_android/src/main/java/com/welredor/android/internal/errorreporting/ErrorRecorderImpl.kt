/*
 * Records an error by reading the SDK configuration, computing the start of the quota window from
 * the injected clock, and passing both to the DAO with the quota limit. Any exception becomes
 * Other, and a null inserted id becomes ErrorQuotaReached.
 */
package com.welredor.android.internal.errorreporting

import arrow.core.Either
import arrow.core.flatMap
import com.welredor.android.config.ConfigProvider
import com.welredor.android.internal.errorreporting.ErrorRecorder.RecordErrorFailure
import com.welredor.android.internal.errorreporting.db.ErrorDao
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity
import java.util.Date
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx2.awaitFirstOrElse

internal class ErrorRecorderImpl(
    private val errorDao: ErrorDao,
    private val configProvider: ConfigProvider,
    private val currentTimeFunc: () -> Long
) : ErrorRecorder {
    override suspend fun recordError(error: ErrorEntity): Either<RecordErrorFailure, Unit> =
        Either.catch {
            // Suspends for the first emitted configuration; an empty stream throws here, which
            // Either.catch turns into Other.
            val config = configProvider.configuration.awaitFirstOrElse {
                throw NoSuchElementException("Missing SDK configuration")
            }
            // The window start is now minus the period: for example, a clock at 100000 ms and a 60
            // s period give 40000 ms.
            val quotaPeriodStartInMillis = Date(
                currentTimeFunc() -
                    TimeUnit.MILLISECONDS.convert(
                        config.errorQuotaPeriodInSeconds.toLong(),
                        TimeUnit.SECONDS
                    )
            )
            // Its nullable inserted id is the value the flatMap below inspects.
            errorDao.cullAndAttemptToReportError(
                error,
                quotaPeriodStartInMillis,
                config.errorQuotaLimit
            )
        }
            .mapLeft(RecordErrorFailure::Other)
            // A null inserted id means the error was not stored because the quota is reached
            .flatMap { insertedId ->
                if (insertedId == null) Either.left(RecordErrorFailure.ErrorQuotaReached)
                else Either.right(Unit)
            }
}
