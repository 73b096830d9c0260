/*
 * Supplies the fixed log text for a newly created engine.
 */
package com.welredor.android.engine

internal object CreatedEngineMessage : () -> String {
    override fun invoke(): String = "Created engine..."
}
