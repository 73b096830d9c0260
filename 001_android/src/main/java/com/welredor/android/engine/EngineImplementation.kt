/*
 * Declares the library-internal engine surface: result callbacks, script evaluation and creation,
 * setup with an environment and external state, event caching and processing, query state sync and
 * delta calculation, and legacy state migration. As a Closeable, its holder owns its lifetime and
 * releases it with close().
 */
package com.welredor.android.engine

import androidx.annotation.RestrictTo
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import java.io.Closeable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface EngineImplementation : Closeable {
    /**
     * Both the state-change and error callbacks deliver their payloads as plain strings.
     */
    fun setCallbacks(stateChange: (String) -> Unit, errors: (String) -> Unit)

    fun evaluate(script: String): Any

    fun create(script: String)

    fun init(environment: Environment, externalStateMap: String)

    fun setEventsCache(events: List<Event>)

    fun updateInternalState(internalState: Map<String, QueryState.StateSyncQueryState>)

    fun getQueryIds(): Set<String>

    fun processEvents(events: List<Event>)

    /**
     * Returns a string built from the current state map measured against the last sent one.
     */
    fun calculateDelta(
        stateMap: Map<String, QueryState.StateSyncQueryState>,
        lastSentState: Map<String, QueryState.StateSyncQueryState>
    ): String

    fun updateEnvironment(environment: Environment)

    fun updateExternalState(externalState: String): String

    fun migrateViaCache(environment: Environment)

    fun mergeMigratedStates(): Pair<String, String>

    fun migrateDirect(legacyState: Map<String, QueryState.StateSyncQueryState>)
}
