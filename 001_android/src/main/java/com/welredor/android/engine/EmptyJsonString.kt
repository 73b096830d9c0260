/*
 * Supplies the JSON text of an empty object, "{}", on each call.
 */
package com.welredor.android.engine

internal object EmptyJsonString : () -> String {
    override fun invoke(): String {
        return "{}"
    }
}
