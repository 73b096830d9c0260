package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId
import kotlin.Pair

internal class UserEventsPairer(
    private val userIdAndSessionId: UserIdAndSessionId
): (List<Event>) -> Pair<UserIdAndSessionId, List<Event>> {

    /**
     * Tags the loaded events with the identity they were loaded for.
     */
    override fun invoke(it: List<Event>) = Pair(userIdAndSessionId, it)
}
