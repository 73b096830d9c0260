/*
 * Hands a changed script to the engine state tracker for the current user and session. Before the
 * update it reads two stored values, the repository's query state and the segment processor's
 * current segment set. Each is used only if its paired user id matches the current user; otherwise
 * an empty map or set is passed in its place.
 */
package com.welredor.android.engine

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId

internal class HandleScriptChangesUpdate(
    private val engine: EventSyncEngineStateTracker,
    private val userIdAndSessionId: UserIdAndSessionId,
    private val script: String,
    private val manager: EventSyncManager,
    private val events: List<Event>,
    private val thirdPartyData: Map<String, List<String>>,
    private val lookalikeData: LookalikeData,
    private val maxCachedEvents: Int
) : () -> Unit {
    override fun invoke() {
        val userId = userIdAndSessionId.userId
        val sessionId = userIdAndSessionId.sessionId

        // Stored state only applies when it belongs to the current user; otherwise start empty
        val state = manager.repository.get().toOption()
            .filter { it.first == userIdAndSessionId.userId }
            .map { it.second }.getOrElse { mapOf() }
        // Goes to updateScript in the slot right after events, and is always empty here.
        val processorEvents: List<Event> = listOf()
        // blockingFirst blocks the calling thread until the segment observable emits. An
        // observable that never emits would stall this call.
        val segmentState = manager.segmentEventProcessor.segmentStateObservable()
            .blockingFirst()
            .toOption()
            .filter { it.first == userIdAndSessionId.userId }
            .map { it.second }
            .getOrElse { setOf() }

        engine.updateScript(
            userId, sessionId, script, state, events, processorEvents,
            thirdPartyData, segmentState, lookalikeData, maxCachedEvents
        )
    }
}
