package com.welredor.android.engine

import com.welredor.android.event.UserIdAndSessionId

internal object UserChangeDetector : (Pair<UserIdAndSessionId, UserIdAndSessionId>) -> Pair<UserIdAndSessionId, Boolean> {
    // The user has changed if the current userId != the previous userId
    // We do not consider a change of session id as a change of user.

    override fun invoke(data: Pair<UserIdAndSessionId, UserIdAndSessionId>): Pair<UserIdAndSessionId, Boolean> {
        val (previous, current) = data
        // Pair order is previous then current; current is always passed on, flagged true only on a
        // user change.
        return current to (previous.userId != current.userId)
    }
}
