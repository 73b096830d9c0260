/*
 * Declares how to obtain engine implementations, the scheduler they run on and an optional call
 * tracker.
 */
package com.welredor.android.engine

import androidx.annotation.RestrictTo
import io.reactivex.Scheduler

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface EngineImplementationFactory {
    fun create(optimisedEngineChance: Int): EngineImplementation
    fun scheduler(): Scheduler
    val engineTracker: EngineTracker?
}
