/*
 * On a start failure, disposes the SDK's disposables first, then stops the SDK with a fixed
 * message and the error.
 */
package com.welredor.android.internal

internal class DisposeOnStartError(private val sdk: Sdk) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        sdk.disposables.dispose()
        sdk.stopWithError("Unhandled error when starting", throwable)
    }
}
