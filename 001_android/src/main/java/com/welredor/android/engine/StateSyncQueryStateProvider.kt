package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

/**
 * Provides a model for the internal state sync query state.
 */
interface StateSyncQueryStateProvider {
    /**
     * Same pair shape as QueryStateProvider, but the values are StateSyncQueryState.
     */
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.StateSyncQueryState>>>
}
