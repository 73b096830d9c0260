/*
 * Sends stored error reports to the errors API in batches and marks them published. publish
 * collects the DAO's flow of unpublished entities and skips empty lists. Each batch is mapped to
 * request bodies and sent through the network error handler. The batch's ids are marked published
 * on success, or when the request fails with a client error.
 */
package com.welredor.android.internal.errorreporting

import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.internal.errorreporting.api.ErrorsApi
import com.welredor.android.internal.errorreporting.api.model.ErrorReportBody
import com.welredor.android.internal.errorreporting.db.ErrorDao
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkErrorHandler
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.filter
import retrofit2.HttpException
import java.util.concurrent.CancellationException

@FlowPreview
@ExperimentalCoroutinesApi
internal class ErrorPublisher(
    private val dao: ErrorDao,
    private val api: ErrorsApi,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
) {
    /**
     * Suspends while collecting the flow, so it does not return until that flow ends or an
     * exception escapes the collection.
     */
    suspend fun publish() {
        try {
            dao.unpublishedErrors()
                .filter { it.isNotEmpty() }
                .log(logger, "Attempting to publish errors")
                .collect { errorEntities ->
                    try {
                        val response = networkErrorHandler.retryWhenConnected {
                            api.reportError(
                                errorEntities.map {
                                    it.toErrorReportBody()
                                }
                            )
                        }

                        // A non-success response becomes an HttpException so the catch below
                        // handles it. Any failure other than a client error leaves the batch
                        // unmarked, so it stays unpublished.
                        if (response.isSuccessful) {
                            dao.setPublished(errorEntities.map { it.id }.toLongArray())
                        } else {
                            // fall into the catch block
                            throw HttpException(response)
                        }
                    } catch (e: Throwable) {
                        // Client errors will not succeed on retry, so mark them as published
                        if (e is HttpException && e.code().isClientError()) {
                            // The whole batch is marked, not single entities, because the request
                            // carried all of them.
                            dao.setPublished(errorEntities.map { it.id }.toLongArray())
                        }
                    }
                }
        } catch (e: Exception) {
            // Cancellation ends quietly. Other exceptions are logged and swallowed, so publish
            // returns normally.
            if (e !is CancellationException) {
                logger.e(e) { "Error publishing errors" }
            }
        }
    }
}

/**
 * The stack trace is split on newlines, so "a\nb" becomes ["a", "b"], and a null trace stays null.
 */
private fun ErrorEntity.toErrorReportBody(): ErrorReportBody = ErrorReportBody(
    platform = platform,
    sdkVersion = sdkVersion,
    qlRuntimeVersion = qlRuntimeVersion,
    welredorJavaScriptVersion = welredorJavascriptVersion,
    timestamp = timeStamp,
    userId = userId,
    errorMessage = errorMessage,
    stackTrace = stackTrace?.split("\n"),
    additionalDetails = additionDetails,
    hostApp = hostApp,
    device = device
)
