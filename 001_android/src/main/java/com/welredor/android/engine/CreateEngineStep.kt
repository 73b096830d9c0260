/*
 * Ignores its Long input and asks the manager to create a new engine.
 */
package com.welredor.android.engine

import io.reactivex.SingleSource

internal class CreateEngineStep(
    private val manager: EventSyncManager
) : (Long) -> SingleSource<out EventSyncEngine> {
    override fun invoke(p1: Long) = manager.createEngine()
}
