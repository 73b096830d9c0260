/*
 * Supplies an empty, read-only map of state-sync queries; StateQueriesOrEmpty uses it as its
 * fallback.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.StateSyncQueryState

internal object EmptyStateQueries : () -> Map<String, StateSyncQueryState> {
    override fun invoke(): Map<String, StateSyncQueryState> {
        return mapOf()
    }
}
