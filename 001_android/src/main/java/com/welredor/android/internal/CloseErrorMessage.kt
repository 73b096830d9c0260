package com.welredor.android.internal

/**
 * Message supplier for close errors, shared as a single object instance.
 */
private object CloseErrorMessage : () -> String {
    override fun invoke() = "Error closing welredor"
}
