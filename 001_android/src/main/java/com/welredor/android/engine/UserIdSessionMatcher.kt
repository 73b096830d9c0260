/*
 * Same test as UserIdMatcher but built from a user-and-session value: a query-state pair passes
 * when its key equals the user id, with the session ignored.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.UserIdAndSessionId

import kotlin.Pair

private class UserIdSessionMatcher(
    private val userIdAndSessionId: UserIdAndSessionId
) : (Pair<String, Map<String, QueryState.EventSyncQueryState>>) -> Boolean {
    override fun invoke(it: Pair<String, Map<String, QueryState.EventSyncQueryState>>): Boolean = (userIdAndSessionId.userId == it.first)
}
