/*
 * Turns a reported message and optional throwable into an ErrorEntity and passes it to
 * ErrorRecorder on a background coroutine. report stamps the time on the caller's thread and then
 * launches on the dispatcher. The coroutine first resolves the script's version text under a
 * timeout, then gathers platform, user id and device text before recording. Calls that arrive
 * while a report is still pending return at once and are dropped.
 */
package com.welredor.android.internal.errorreporting

import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.context.PlatformProvider
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.internal.errorreporting.ErrorRecorder.RecordErrorFailure.ErrorQuotaReached
import com.welredor.android.internal.errorreporting.ErrorRecorder.RecordErrorFailure.Other
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity
import com.welredor.android.internal.errorreporting.db.model.HostApp
import com.welredor.android.logging.Logger
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirstOrElse
import kotlinx.coroutines.withTimeout

/**
 * Records reported errors in the database
 */
internal class ErrorReporterImpl(
    private val errorRecorder: ErrorRecorder,
    private val userIdProvider: UserIdProvider,
    private val scriptProvider: ScriptProvider,
    private val platformProvider: PlatformProvider,
    private val appId: String?,
    private val appVersion: String?,
    private val manufacturer: String?,
    private val osVersion: String?,
    private val logger: Logger,
    private val coroutineScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    /**
     * True from the moment a report is accepted until its coroutine's finally block clears it.
     */
    private val isReporting = AtomicBoolean(false)

    /*
    The JS version is taken from the script's header comment (the text between "/*!" and "*/"),
    falling back to the whole script when there is no such header.
     */
    override fun report(message: String, throwable: Throwable?) {
        // compareAndSet flips false to true atomically, so only one of two concurrent calls gets
        // through; the other returns without recording anything.
        if (!isReporting.compareAndSet(false, true)) return

        // Taken before launching, so the time reflects when report was called rather than when the
        // coroutine runs.
        val timeStamp = Date(currentTimeFunc())
        coroutineScope.launch(dispatcher) {
            try {
                val jsVersion = try {
                    withTimeout(SCRIPT_TIMEOUT_MS) {
                        scriptProvider.script
                            .onErrorReturn { "Error: ${it::class.qualifiedName}" }
                            .awaitFirstOrElse { "N/A" }
                            .let { script ->
                                SCRIPT_HEADER_REGEX.matchEntire(script)
                                    .toOption()
                                    .map { it.groupValues.last() }
                                    .getOrElse { script }
                            }
                            .take(MAX_EXTRACTED_HEADER_SIZE)
                    }
                } catch (ex: Throwable) {
                    "Error: ${ex::class.qualifiedName}"
                }

                // A failure in any provider call or in recording is caught and logged here instead
                // of escaping the coroutine.
                try {
                    val platform = platformProvider.platform
                    val userId = userIdProvider.userId()
                    val truncatedMessage = message.take(MAX_SIZE)
                    val stackTrace = throwable?.stackTraceToString()
                    val app = HostApp(appId, appVersion)
                    val deviceInfo = "${manufacturer ?: "Manufacturer unavailable"} (${osVersion ?: "OS version unavailable"})"

                    val error = ErrorEntity(
                        platform = platform,
                        sdkVersion = "v1.8.2 (49)",
                        qlRuntimeVersion = null,
                        welredorJavascriptVersion = jsVersion,
                        timeStamp = timeStamp,
                        userId = userId,
                        errorMessage = truncatedMessage,
                        stackTrace = stackTrace,
                        additionDetails = null,
                        hostApp = app,
                        device = deviceInfo
                    )
                    // Left carries either ErrorQuotaReached or Other, and only Other's cause e is
                    // put into the log text.
                    when (val result = errorRecorder.recordError(error)) {
                        is Either.Right -> {
                            logger.d { "Error successfully added to database" }
                        }
                        is Either.Left -> {
                            when (val failure = result.a) {
                                is Other -> logger.e(throwable) { "Could not add error to table: ${failure.e}" }
                                ErrorQuotaReached -> logger.e(throwable) { "Could not add error, error quota reached" }
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // The reported throwable is passed to the logger; ex appears only in the
                    // message text.
                    logger.e(throwable) { "Could not report error due to: $ex" }
                }
            } finally {
                // Runs whether the coroutine finishes, fails or is cancelled, so later reports are
                // not blocked.
                isReporting.set(false)
            }
        }
    }
}
