/*
 * Wraps an engine failure so its localized message shows a context label.
 */
package com.welredor.android.engine

class EngineExecutionThrowable(val context: String, cause: Throwable) : Throwable(cause) {
    override fun getLocalizedMessage(): String {
        return "Engine Execution error - context: $context"
    }
}
