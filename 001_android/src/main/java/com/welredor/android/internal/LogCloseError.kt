/*
 * Passes a throwable raised during closing, along with CloseErrorMessage, to the SDK logger's e
 * method.
 */
package com.welredor.android.internal

internal class LogCloseError(private val sdk: Sdk) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        sdk.logger.e(it, CloseErrorMessage)
    }
}
