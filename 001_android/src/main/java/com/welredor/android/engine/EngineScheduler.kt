/*
 * Declares a source for the Scheduler that engine work runs on.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler

interface EngineScheduler {
    fun engineScheduler(): Scheduler
}
