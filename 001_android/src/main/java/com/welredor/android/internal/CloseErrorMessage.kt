/*
 * Supplies the fixed log message used when closing the SDK fails.
 */
package com.welredor.android.internal

internal object CloseErrorMessage : () -> String {
    override fun invoke() = "Error closing welredor"
}
