/*
 * Prepares the segment processor for the current user in two steps. First it initialises the
 * processor with the fetched query states. Then it feeds in the user's events as one sequence: all
 * cached events first, then all unprocessed ones.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.event.EventFetcher.UserEvents
import com.welredor.android.event.UserIdAndSessionId

internal class ProcessInitialEvents(
    private val manager: EventSyncManager,
    private val userIdAndSessionId: UserIdAndSessionId
) : (Pair<Map<String, EventSyncQueryState>, UserEvents>) -> Unit {
    override fun invoke(pair: Pair<Map<String, EventSyncQueryState>, UserEvents>) {
        // Initialising first means the processor holds this user's query states before any events
        // reach it.
        manager.segmentEventProcessor.initialiseWithUser(userIdAndSessionId.userId, pair.first)
        manager.segmentEventProcessor.processEvents(
            userIdAndSessionId.userId,
            pair.second.cached.toMutableList().apply { addAll(pair.second.unprocessed) }.asSequence()
        )
    }
}
