/*
 * Predicate that keeps a segments pair only when its string equals the captured user id; the
 * session id is ignored.
 */
package com.welredor.android.engine

import com.welredor.android.event.UserIdAndSessionId

import kotlin.Pair

private class SegmentIdMatcher(
    private val userIdAndSessionId: UserIdAndSessionId
) : (Pair<String, Set<String>>) -> Boolean {
    override fun invoke(it: Pair<String, Set<String>>): Boolean = (userIdAndSessionId.userId == it.first)
}
