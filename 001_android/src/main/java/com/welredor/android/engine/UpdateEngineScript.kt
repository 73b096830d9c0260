/*
 * Calls the engine's updateScript with the data gathered during initialisation. Stored cached and
 * unprocessed events are converted to engine events before the call. From the segment pair, only
 * the segment set is passed on.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.event.EventFetcher.UserEvents
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.mapToEvent

internal class UpdateEngineScript(
    private val userIdAndSessionId: UserIdAndSessionId,
    private val userEvents: UserEvents,
    private val segments: Pair<String, Set<String>>,
    private val engine: EventSyncEngine,
    private val script: String,
    private val queryStates: Map<String, EventSyncQueryState>,
    private val tpd: Map<String, List<String>>,
    private val lookalikes: LookalikeData,
    private val maxCachedEvents: Int
) : () -> Unit {
    override fun invoke() {
        // Cached events fill the events argument and unprocessed events fill the one after it,
        // each converted with mapToEvent. The pair's user id is not passed along.
        engine.updateScript(
            userIdAndSessionId.userId,
            userIdAndSessionId.sessionId,
            script,
            queryStates,
            userEvents.cached.map { it.mapToEvent() },
            userEvents.unprocessed.map { it.mapToEvent() },
            tpd,
            segments.second,
            lookalikes,
            maxCachedEvents
        )
    }
}
