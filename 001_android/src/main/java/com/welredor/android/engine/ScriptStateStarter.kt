/*
 * Starts the script engine for one user in a fixed order: create it from the script, seed its
 * event cache, restore saved query state, then start it with identity, third-party, segment,
 * lookalike and external state data.
 */
package com.welredor.android.engine

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId

internal class ScriptStateStarter(
    private val engine: StateSyncEngineStateTracker,
    private val script: String,
    private val events: List<Event>,
    private val stateSyncManager: StateSyncManager,
    private val userIdAndSessionId: UserIdAndSessionId,
    private val thirdPartyData: Map<String, List<String>>,
    private val lookalikeData: LookalikeData
) : () -> Unit {

    override fun invoke() {
        engine.create(script)
        engine.setEventsCache(events)
        // Stored query state is used only if it is present and its first element equals this
        // user's id; otherwise EmptyQueryStates is passed, so another user's state is never
        // applied.
        engine.updateInternalState(
            stateSyncManager.queryStateRepository.get()
                .toOption()
                .filter(UserQueryStateFilter(userIdAndSessionId))
                .map(QueryStatesSelector)
                .getOrElse(EmptyQueryStates)
        )
        // blockingFirst holds the calling thread until a segment state is emitted, and segments
        // that belong to another user become EmptySegments.
        engine.start(
            userId = userIdAndSessionId.userId,
            sessionId = userIdAndSessionId.sessionId,
            thirdParty = thirdPartyData,
            segments = stateSyncManager.segmentEventProcessor.segmentStateObservable()
                .blockingFirst()
                .toOption()
                .filter(UserSetFilter(userIdAndSessionId))
                .map(SegmentsSelector)
                .getOrElse(EmptySegments),
            lookalike = lookalikeData,
            externalStateMap = stateSyncManager.getExternalState(userIdAndSessionId.userId)
        )
    }
}
