/*
 * Maps a UserIdAndSessionId to its session id, always wrapped in Some, so the result is never
 * None.
 */
package com.welredor.android.internal

import arrow.core.Option
import arrow.core.Some
import com.welredor.android.event.UserIdAndSessionId

internal object UserIdAndSessionIdToSessionId : (UserIdAndSessionId) -> Option<String> {
    override fun invoke(userIdAndSessionId: UserIdAndSessionId): Option<String> = Some(userIdAndSessionId.sessionId)
}
