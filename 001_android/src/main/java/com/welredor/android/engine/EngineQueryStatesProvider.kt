/*
 * Exposes the engine's query-state stream through the provider interface, re-typing each map's
 * values as the general QueryState while keeping the paired string unchanged.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

internal class EngineQueryStatesProvider(private val engine: EventSyncEngine) : QueryStateProvider {
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = engine.queryStatesObservable.map {
        val queryStates = it.second as Map<String, QueryState>
        Pair(it.first, queryStates)
    }
}
