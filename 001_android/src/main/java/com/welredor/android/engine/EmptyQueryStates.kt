/*
 * Suppliers of empty string-keyed query-state maps, one for event-sync states and one for
 * state-sync states.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

import kotlin.collections.emptyMap

private object EmptyEventSyncQueryStates : () -> Map<String, QueryState.EventSyncQueryState> {
    override fun invoke() = emptyMap<String, QueryState.EventSyncQueryState>()
}

/**
 * Only this state-sync supplier is visible outside the file; the event-sync one above is private.
 */
internal object EmptyQueryStates : () -> Map<String, QueryState.StateSyncQueryState> {
    override fun invoke() = emptyMap<String, QueryState.StateSyncQueryState>()
}
