/*
 * Contract for a state synchronisation run built from a StateSyncEngineStateTracker, a
 * StateSyncQueryStateProvider and an EngineScheduler, returned as a Completable.
 */
package com.welredor.android.state

import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.StateSyncEngineStateTracker
import com.welredor.android.engine.StateSyncQueryStateProvider
import io.reactivex.Completable

interface StateSynchroniser {
    fun synchronise(
        stateSyncEngine: StateSyncEngineStateTracker,
        queryStateProvider: StateSyncQueryStateProvider,
        engineScheduler: EngineScheduler
    ): Completable
}
