package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

/**
 * Query state provider that delegates state reading to an [StateSyncEngine].
 */
class EngineQueryStateProvider(
    private val engine: StateSyncEngine
) : QueryStateProvider {
    /**
     * A getter, so each read maps the engine's current observable afresh.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
        get() = engine.queryStatesObservable.map(ToQueryStates)
}
