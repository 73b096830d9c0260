/*
 * Loads a user's processed events from the event DAO, maps each entity to an engine event, and
 * passes the list with the given ids to UserEventsPairer.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId
import io.reactivex.SingleSource

internal class ProcessedEventsLoader(
    private val stateSyncManager: StateSyncManager
) : (UserIdAndSessionId) -> SingleSource<out Pair<UserIdAndSessionId, List<Event>>> {

    /**
     * The lookup receives only userId, so the sessionId cannot narrow which events are loaded.
     */
    override fun invoke(
        userIdAndSessionId: UserIdAndSessionId
    ) = stateSyncManager.eventDao.processedEventsForUser(userIdAndSessionId.userId)
        .map(EventEntityToEventMapper::invoke)
        .map(UserEventsPairer(userIdAndSessionId)::invoke)
}
