/*
 * Logs the created-engine message verbosely; the engine argument goes unused.
 */
package com.welredor.android.engine

internal class LogEngineCreated(private val manager: StateSyncManager) : (StateSyncEngine) -> Unit {
    override fun invoke(it: StateSyncEngine) = manager.logger.v { CreatedEngineMessage() }
}
