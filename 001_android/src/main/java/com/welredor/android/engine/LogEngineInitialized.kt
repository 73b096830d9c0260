/*
 * Logs the initialized-engine message at verbose level through the manager's logger when handed an
 * engine tuple, whose contents go unused.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData

internal class LogEngineInitialized(private val manager: StateSyncManager) : (
    Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>
) -> Unit {
    override fun invoke(it: Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) = manager.logger.v { InitializedEngineMessage() }
}
