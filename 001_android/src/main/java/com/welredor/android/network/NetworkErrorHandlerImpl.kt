/*
 * Wraps network calls with retry and error-logging behaviour, both as RxJava transformers and as
 * coroutine Flow or suspend helpers. IOExceptions are retried after a backoff delay and once
 * connectivity is anything other than NOT_CONNECTED. Non-client HttpExceptions are retried after
 * the backoff alone, while client HTTP errors and all other throwables fail at once. Backoff comes
 * from retryTimeInMilliseconds, and both retry paths stop after maxRetries. The logging
 * transformers only observe errors, passing them to handleError, which skips IOExceptions
 * entirely.
 */
package com.welredor.android.network

import com.welredor.android.common.WelredorRequestException
import com.welredor.android.common.isClientError
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkConnectivityProvider.Status
import com.squareup.moshi.JsonAdapter
import io.reactivex.BackpressureStrategy
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.awaitFirst
import retrofit2.HttpException

/**
 * retryBaseTimeInMs seeds the exponential backoff and maxRetries caps how many resubscriptions a
 * failing stream gets; the defaults come from the companion object.
 */
internal class NetworkErrorHandlerImpl(
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val retryBaseTimeInMs: Long = DEFAULT_RETRY_BASE_TIME_IN_MS,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES
) : NetworkErrorHandler {
    override fun <T> retryWhenConnected(): SingleTransformer<T, T> {
        return SingleTransformer { upstream ->
            var attempt = 0

            // attempt is created once per composed Single, so every subscription to that Single
            // shares it and it is cleared only when a value arrives.
            upstream
                .doOnSuccess { attempt = 0 } // reset the retry attempt counter upon success
                .retryWhen {
                    // Each upstream error is mapped to a Flowable. An emission from it triggers
                    // resubscription, and an error ends the stream; switchMap drops any pending
                    // wait when a newer error arrives.
                    it.switchMap { throwable ->

                        if (attempt >= maxRetries) {
                            Flowable.error(throwable) // limit the number of retries
                        } else {
                            // Pre-incrementing means the first retry uses attempt 1, so with
                            // defaults the waits are 500, 1000 and 2000 ms before the fourth
                            // failure is passed on.
                            val retryTime = retryTimeInMilliseconds(++attempt)

                            when (throwable) {
                                is IOException -> Flowable.timer(retryTime, TimeUnit.MILLISECONDS)
                                    .switchMap {
                                        // After the delay, resubscription happens on the first
                                        // connectivity status that is not NOT_CONNECTED, with
                                        // downstream work moved to the io scheduler.
                                        networkConnectivityProvider.observable
                                            .toFlowable(BackpressureStrategy.ERROR)
                                            .filter { it != Status.NOT_CONNECTED }
                                            .observeOn(Schedulers.io())
                                    }
                                is HttpException -> if (throwable.code().isClientError()) {
                                    Flowable.error(throwable) // no retries for client errors
                                } else {
                                    // Server-side HTTP failures wait only for the backoff and do
                                    // not check connectivity.
                                    Flowable.timer(retryTime, TimeUnit.MILLISECONDS)
                                }
                                else -> Flowable.error(throwable) // no retries for anything else
                            }
                        }
                    }
                }
        }
    }

    /**
     * Return a flow, retrying when the original call fails in these scenarios:
     *  1) when connectivity is down, retry when connectivity is restored
     *  2) when there's a server error, wait and retry
     *  3) until max retries reached
     */
    override fun <T> Flow<T>.retryWhenConnectedFlow(): Flow<T> = retryWhen { cause, attempt ->
        val retryTime = retryTimeInMilliseconds(attempt = attempt.toInt())

        // limit the number of retries
        if (attempt >= maxRetries) return@retryWhen false

        // The operator's attempt starts at 0 for the first failure, so with defaults the waits are
        // 500, 500 and 1000 ms, and attempt 3 returns false.
        when {
            cause is IOException -> {
                delay(retryTime)

                // Wait for network access to restore
                if (networkConnectivityProvider.observable.awaitFirst() ==
                    Status.NOT_CONNECTED) {
                    // Suspends until a connected status is emitted; if the first status read was
                    // already connected, the retry proceeds straight after the delay.
                    networkConnectivityProvider
                        .observable
                        .asFlow()
                        .first {
                            it != Status.NOT_CONNECTED
                        }
                }

                true
            }
            cause is HttpException -> {

                if (cause.code().isClientError()) {

                    // No retry if it's a client error
                    false
                } else {

                    delay(retryTime)
                    true
                }
            }
            else -> {

                // Propagate any other exceptions
                false
            }
        }
    }

    /**
     * Wrapping body in a single-emission flow makes each retry call body again, and first returns
     * its one value or throws the final error.
     */
    override suspend fun <T> retryWhenConnected(body: suspend () -> T): T =
        flow {
            emit(body())
        }
            .retryWhenConnectedFlow()
            .first()

    /**
     * doOnError only observes, so the error still reaches the subscriber after it is logged or
     * reported.
     */
    override fun <T> logError(
        reportClientErrors: Boolean,
        errorMessageFunc: () -> String
    ): SingleTransformer<T, T> {
        return SingleTransformer { upstream ->
            upstream.doOnError { throwable ->
                handleError(reportClientErrors, errorMessageFunc, throwable)
            }
        }
    }

    override fun logErrorCompletable(
        reportClientErrors: Boolean,
        errorMessageFunc: () -> String
    ): CompletableTransformer {
        return CompletableTransformer { upstream ->
            upstream.doOnError { throwable ->
                handleError(reportClientErrors, errorMessageFunc, throwable)
            }
        }
    }

    private fun handleError(reportClientErrors: Boolean, errorMessageFunc: () -> String, throwable: Throwable) {
        if (throwable !is IOException) {
            if (throwable is HttpException) {
                // errorAdapter parses the HTTP error body into a domain exception, which is the
                // one passed to the error reporter below.
                val welredorThrowable = throwable.mapToWelredorException(errorAdapter)

                // A parsed request error logs its own localized message, while any other mapping
                // result falls back to the caller's message.
                if (welredorThrowable is WelredorRequestException) {
                    logger.d(throwable) { welredorThrowable.localizedMessage }
                } else {
                    logger.d(throwable, errorMessageFunc)
                }

                // Client errors are reported only on request; server errors are just logged at
                // debug level.
                if (reportClientErrors && throwable.code().isClientError()) {
                    errorReporter.report(errorMessageFunc(), welredorThrowable)
                }
            } else {
                // Any non-HTTP, non-IO failure is always reported with the caller's message.
                errorReporter.report(errorMessageFunc(), throwable)
            }
        }
    }

    // Doubles the base time for every attempt after the first, never going below the base time
    internal fun retryTimeInMilliseconds(attempt: Int) =
        max(retryBaseTimeInMs,
            (1 until attempt).fold(retryBaseTimeInMs) { acc, _ -> acc * 2 })

    companion object {
        // With this base, retryTimeInMilliseconds gives 500 ms for attempts 0 and 1, 1000 ms for
        // attempt 2 and 2000 ms for attempt 3.
        const val DEFAULT_RETRY_BASE_TIME_IN_MS = 500L
        const val DEFAULT_MAX_RETRIES = 3
    }
}
