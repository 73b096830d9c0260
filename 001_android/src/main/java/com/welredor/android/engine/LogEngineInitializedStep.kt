/*
 * Logs a verbose note when initialisation yields its four-part result; the tuple's contents are
 * ignored, so the log shows only that this step was reached.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData

internal class LogEngineInitializedStep(
    private val manager: EventSyncManager
) : (Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) -> Unit {
    override fun invoke(p1: Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) {
        manager.logger.v { "Initialized engine..." }
    }
}
