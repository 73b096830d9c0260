/*
 * Supplies the fixed log text for a fully initialized engine.
 */
package com.welredor.android.engine

internal object InitializedEngineMessage : () -> String {
    override fun invoke(): String = "Initialized engine..."
}
