package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable
import java.io.Closeable

/**
 * The event-sync counterpart of StateSyncEngine: it runs the queries over the user's events and
 * reports their states.
 */
interface EventSyncEngine :
    EventSyncEngineStateTracker,
    EngineEventTracker,
    EventSyncQueryStateProvider,
    QuerySegmentsProvider,
    EngineScheduler,
    Closeable

interface EventSyncQueryStateProvider {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>>
}
