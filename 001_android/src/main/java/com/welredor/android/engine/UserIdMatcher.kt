/*
 * Predicate that accepts a query-state pair only when its string key equals the user id given at
 * construction.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

import kotlin.Pair

private class UserIdMatcher(
    private val currentUserId: String
) : (Pair<String, Map<String, QueryState.EventSyncQueryState>>) -> Boolean {
    override fun invoke(it: Pair<String, Map<String, QueryState.EventSyncQueryState>>): Boolean = (currentUserId == it.first)
}
