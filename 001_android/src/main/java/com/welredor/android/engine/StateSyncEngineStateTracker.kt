package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState

/**
 * This interface provides a callback driven API for the engine to listen to updates about the current state of the
 * workspace.
 */
interface StateSyncEngineStateTracker {
    /**
     * Callback for when a script is retrieved through [ScriptProvider].
     * This triggers the creation of a workspace.
     */
    fun create(script: String)

    /**
     * Callback for when the events cache is available.
     */
    fun setEventsCache(cachedEvents: List<Event>)

    /**
     * Callback for when the internal state of the workspace is updated.
     */
    fun updateInternalState(internal: Map<String, QueryState.StateSyncQueryState>)

    /**
     * Lifecycle callback that starts the workspace with the available data.
     */
    fun start(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        externalStateMap: String
    )

    /**
     * Callback for when the user id changes.
     */
    fun updateUser(
        userId: String,
        sessionId: String,
        externalQueryState: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    )

    /**
     * Callback for when the session id changes.
     */
    fun updateSession(userId: String, sessionId: String)

    /**
     * Callback for when third party data available in SDK is changed.
     */
    fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    )

    /**
     * Calculates the delta of the current internal state and the last sent state.
     */
    fun calculateDelta(
        queryState: Map<String, QueryState.StateSyncQueryState>,
        lastSentState: Map<String, QueryState.StateSyncQueryState>
    ): String

    /**
     * This callback updates the current internal state of the workspace with the external state
     * provided as the first argument.
     * The default value for [evaluate] is true.
     */
    fun updateExternalState(
        externalState: String,
        evaluate: Boolean = true,
        userId: String = "",
        deviceId: String = ""
    ): String

    /**
     * This callback is used for migrating state from the eventsync workspace to the statesync workspace.
     * This is used as a direct path where the internal state of the eventsync workspace is applied directly
     * to the statesync workspace.
     */
    fun migrateDirect(legacyState: Map<String, QueryState.StateSyncQueryState>)

    /**
     * This callback is used for migrating state from the eventsync workspace to the statesync workspace
     * through the cache.
     */
    fun migrateViaCache(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    )

    /**
     * Returns the merged state sync query state.
     */
    fun mergeMigratedStates(): Pair<Map<String, QueryState.StateSyncQueryState>, String>
}
