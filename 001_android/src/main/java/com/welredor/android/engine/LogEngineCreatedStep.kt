/*
 * Logs a verbose note once an engine exists, ignoring the engine itself.
 */
package com.welredor.android.engine

internal class LogEngineCreatedStep(
    private val manager: EventSyncManager
) : (EventSyncEngine) -> Unit {
    override fun invoke(p1: EventSyncEngine) {
        manager.logger.v { "Created engine..." }
    }
}
