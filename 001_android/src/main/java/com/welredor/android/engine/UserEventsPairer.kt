/*
 * Tags an event list with the captured user-and-session value, producing the pair that
 * ProcessedUserEventsLoader emits and ZipTupleCombiner takes first.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId

import kotlin.Pair

internal class UserEventsPairer(
    private val userIdAndSessionId: UserIdAndSessionId
) : (List<Event>) -> Pair<UserIdAndSessionId, List<Event>> {
    override fun invoke(it: List<Event>) = userIdAndSessionId to it
}
