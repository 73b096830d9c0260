package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

import kotlin.collections.emptyMap

/**
 * Gives an empty map when no stored query states match the user.
 */
private object EmptyQueryStates : () -> Map<String, QueryState.EventSyncQueryState> {
    override fun invoke() = emptyMap<String, QueryState.EventSyncQueryState>()
}
