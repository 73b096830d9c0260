package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

/**
 * Provides a map of query ids mapped to the query state results of that query.
 */
interface QueryStateProvider {
    /**
     * The second element maps query ids to their query states.
     */
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
}
