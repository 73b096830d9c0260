/*
 * Accepts a segment pair only when its first element matches this user's id, and the session id is
 * ignored.
 */
package com.welredor.android.engine

import com.welredor.android.event.UserIdAndSessionId
import kotlin.Pair

internal class UserSetFilter(
    private val userIdAndSessionId: UserIdAndSessionId
) : (Pair<String, Set<String>>) -> Boolean {

    override fun invoke(it: Pair<String, Set<String>>) = userIdAndSessionId.userId == it.first
}
