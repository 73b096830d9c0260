package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

/**
 * Fallback when no states are stored or they belong to another user.
 */
internal object EmptyQueryStates : () -> Map<String, QueryState.StateSyncQueryState> {

    override fun invoke() = emptyMap<String, QueryState.StateSyncQueryState>()
}
