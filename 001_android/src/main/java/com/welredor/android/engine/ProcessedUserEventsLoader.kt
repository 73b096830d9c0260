/*
 * Loads the processed events stored for one user, maps them to Event models and tags the list with
 * the user-and-session value that was requested.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId

import io.reactivex.SingleSource

import kotlin.Pair

private class ProcessedUserEventsLoader(
    private val eventSyncManager: EventSyncManager
) : (UserIdAndSessionId) -> SingleSource<Pair<UserIdAndSessionId, List<Event>>> {
    /**
     * Only the user id drives the database query; the session id is carried through unchanged into
     * the resulting pair.
     */
    override fun invoke(userIdAndSessionId: UserIdAndSessionId) = eventSyncManager
        .eventDao
        .processedEventsForUser(userIdAndSessionId.userId)
        .map(EventEntityListMapper)
        .map(UserEventsPairer(userIdAndSessionId))
}
