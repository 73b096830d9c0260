/*
 * Declares retry-until-connected and error-logging operations for network calls, in Rx
 * transformer, suspend and Flow forms.
 */
package com.welredor.android.network

import io.reactivex.CompletableTransformer
import io.reactivex.SingleTransformer
import kotlinx.coroutines.flow.Flow

internal interface NetworkErrorHandler {
    fun <T> retryWhenConnected(): SingleTransformer<T, T>
    
    suspend fun <T> retryWhenConnected(body: suspend () -> T): T

    fun <T> logError(reportClientErrors: Boolean = false, errorMessageFunc: () -> String): SingleTransformer<T, T>

    fun logErrorCompletable(
        reportClientErrors: Boolean = false,
        errorMessageFunc: () -> String
    ): CompletableTransformer

    /**
     * A member extension, callable only where a NetworkErrorHandler is in scope as receiver.
     */
    fun <T> Flow<T>.retryWhenConnectedFlow(): Flow<T>
}
