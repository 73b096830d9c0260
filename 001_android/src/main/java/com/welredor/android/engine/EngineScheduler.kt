package com.welredor.android.engine

import io.reactivex.Scheduler

internal interface EngineScheduler {
    /**
     * Supplies the Scheduler that engine calls should run on.
     */
    fun engineScheduler(): Scheduler
}
