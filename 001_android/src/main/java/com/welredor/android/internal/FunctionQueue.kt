/*
 * Accepts work that needs RunningDependencies and leaves to the implementation when to run it.
 */
package com.welredor.android.internal

internal interface FunctionQueue {
    fun queueFunction(func: (RunningDependencies) -> Unit)
}
