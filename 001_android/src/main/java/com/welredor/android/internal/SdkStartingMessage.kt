/*
 * Supplies the fixed message text announcing that the SDK is starting.
 */
package com.welredor.android.internal

private object SdkStartingMessage : () -> String {
    override fun invoke() = "Starting Welredor v1.8.2"
}
