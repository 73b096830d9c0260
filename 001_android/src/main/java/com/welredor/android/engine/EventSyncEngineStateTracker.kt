/*
 * Declares callbacks that report event-sync engine state when the script, user, session or data
 * change.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState

interface EventSyncEngineStateTracker {
    /**
     * Receives the full snapshot on a script change: query states, cached and unprocessed events,
     * third-party lists, segments, lookalike data and the cached-event limit.
     */
    fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    /**
     * Unlike the other methods, a session update carries only the two ids and one event list.
     */
    fun updateSession(
        userId: String,
        sessionId: String,
        events: List<Event>
    )

    fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    )
}
