/*
 * Supplies a fixed log line for the session update in StateSyncManager.
 */
package com.welredor.android.engine

internal object UpdateSessionLogMessage : () -> String {
    override fun invoke(): String = "StateSyncManager - update session"
}
