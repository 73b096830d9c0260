/*
 * Holds functions that need RunningDependencies until completeQueue supplies them, then runs that
 * backlog, and runs later functions at once. The dependencies are held weakly. If they are cleared
 * or collected, new functions queue again, up to maximumSize. Queue access and dependency updates
 * share the queuedUpFunctions lock.
 */
package com.welredor.android.internal

import java.lang.ref.WeakReference

internal class FunctionQueueImpl(private val maximumSize: Int = 500) : FunctionQueue, ResolveFunctionQueue {
    @Volatile
    private var dependencies: WeakReference<RunningDependencies>? = null

    private var queuedUpFunctions = mutableListOf<(RunningDependencies) -> Unit>()

    override fun queueFunction(func: (RunningDependencies) -> Unit) {
        val getDependencies = { dependencies?.get() }

        doubleCheckLock(getDependencies) {
            // Past the limit a function is discarded without notice; with the default 500, the
            // 501st one queued while waiting never runs.
            if (queuedUpFunctions.size < maximumSize) {
                queuedUpFunctions.add(func)
            }
            null
        }?.let {
            func(it)
        }
    }

    override fun completeQueue(dependencies: RunningDependencies?) {
        val completedFunctions = synchronized(queuedUpFunctions) {
            val toFire = if (dependencies != null) {
                this.dependencies = WeakReference(dependencies)
                queuedUpFunctions.toList()
            } else {
                this.dependencies = null
                emptyList()
            }

            queuedUpFunctions.clear()
            toFire
        }

        // The backlog runs outside the lock, on the thread calling completeQueue; a null call only
        // discards it.
        if (dependencies != null) {
            completedFunctions.forEach { it(dependencies) }
        }
    }

    // Checks without the lock first, then again under the lock before falling back to synchronousFunc.
    private inline fun <T> doubleCheckLock(checkFunc: () -> T, synchronousFunc: () -> T) =
        checkFunc() ?: synchronized(queuedUpFunctions) {
            checkFunc() ?: synchronousFunc()
        }
}
