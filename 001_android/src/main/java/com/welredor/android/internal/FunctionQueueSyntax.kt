/*
 * Forwards queueFunction to the implementer's functionQueue so other syntax interfaces can queue
 * work.
 */
package com.welredor.android.internal

internal interface FunctionQueueSyntax {
    val functionQueue: FunctionQueue

    fun queueFunction(func: (RunningDependencies) -> Unit) =
        functionQueue.queueFunction(func)
}
