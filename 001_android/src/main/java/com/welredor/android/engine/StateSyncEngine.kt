package com.welredor.android.engine

import java.io.Closeable

/**
 * This engine extends [StateSyncEngineStateTracker] and can be closed once it is no longer needed.
 */
interface StateSyncEngine :
    StateSyncEngineStateTracker,
    EngineEventTracker,
    StateSyncQueryStateProvider,
    QuerySegmentsProvider,
    EngineScheduler,
    Closeable
