/*
 * Ignores the Long it receives and returns the manager's createEngine Single, so any Long emission
 * can trigger engine creation.
 */
package com.welredor.android.engine

import io.reactivex.SingleSource

internal class RunEngineCreate(
    private val manager: StateSyncManager
) : Function1<Long, SingleSource<out StateSyncEngine>> {
    override fun invoke(it: Long): SingleSource<out StateSyncEngine> =
        manager.createEngine()
}
