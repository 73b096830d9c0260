/*
 * Accepts a stored query-state pair only when its first element equals this user's id, and the
 * session id plays no part.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.UserIdAndSessionId
import kotlin.Pair

internal class UserQueryStateFilter(
    private val userIdAndSessionId: UserIdAndSessionId
) : (Pair<String, Map<String, QueryState.StateSyncQueryState>>) -> Boolean {

    override fun invoke(it: Pair<String, Map<String, QueryState.StateSyncQueryState>>) =
        userIdAndSessionId.userId == it.first
}
