/*
 * Supplies a fixed log line for the user update in StateSyncManager.
 */
package com.welredor.android.engine

internal object UpdateUserLogMessage : () -> String {
    override fun invoke(): String = "StateSyncManager - update user"
}
