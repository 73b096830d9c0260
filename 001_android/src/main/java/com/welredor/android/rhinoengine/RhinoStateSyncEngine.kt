/*
 * Holds at most one engine implementation and routes every StateSyncEngine call to it under the
 * instance lock. create must succeed first, or other calls throw from implementation(). start
 * publishes the user id, and query states flow out only while a user id is set. The script's state
 * changes are merged into a subject and paired with that id, and its error strings go to the error
 * reporter.
 */
package com.welredor.android.rhinoengine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.StateSyncEngine
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.cohorts
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject

/**
 * Runs the state-sync script through an EngineImplementation, as NativeStateSyncEngine runs the
 * native query project through its QueryManager. The script reports its query states through
 * SDK.state_change and its errors through SDK.errors.
 */
internal class RhinoStateSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val optimisedRhinoChance: Int
) : StateSyncEngine {
    /**
     * Null until create succeeds, and null again after close.
     */
    private var engine: EngineImplementation? = null

    private val queryStatesAdapter: JsonAdapter<Map<String, StateSyncQueryState>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, StateSyncQueryState::class.java)
    )

    /**
     * None hides the query states; start sets it while switching users.
     */
    private val userIdSubject = BehaviorSubject.createDefault<Option<String>>(None)
    private val queryStateSubject = BehaviorSubject.createDefault<Map<String, StateSyncQueryState>>(emptyMap())

    /**
     * switchMap drops the previous user's stream when the id changes. None maps to an empty
     * stream, so nothing is emitted between users. Identical user and state pairs are skipped.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, StateSyncQueryState>>> =
        userIdSubject.switchMap {
            when (it) {
                is None -> Observable.empty()
                is Some -> queryStateSubject.map { states -> it.t to states }.distinctUntilChanged()
            }
        }

    override fun querySegmentsObservable(): Observable<Pair<String, List<String>>> =
        queryStatesObservable.map { (userId, states) -> userId to states.cohorts() }

    override fun engineScheduler(): Scheduler = engineFactory.scheduler()

    /**
     * Throws IllegalStateException before create has succeeded or after close.
     */
    private fun implementation(): EngineImplementation = engine ?: error("Engine not initialised")

    @Synchronized
    override fun close() {
        // A second close does nothing because engine is already null.
        engine?.close()
        engine = null
    }

    /**
     * The new implementation is loaded fully before it replaces the old one. If the script fails,
     * the new one is closed and the error rethrown, and the current engine stays in place.
     */
    @Synchronized
    override fun create(script: String) {
        val implementation = engineFactory.create(optimisedRhinoChance)
        // The callbacks are in place before the script loads, so states or errors it reports while
        // loading are received.
        implementation.setCallbacks(::onStateChange, ::onErrors)
        try {
            implementation.create(script)
        } catch (e: Throwable) {
            implementation.close()
            throw e
        }
        engine?.close()
        engine = implementation
    }

    @Synchronized
    override fun setEventsCache(cachedEvents: List<Event>) = implementation().setEventsCache(cachedEvents)

    @Synchronized
    override fun updateInternalState(internal: Map<String, StateSyncQueryState>) =
        implementation().updateInternalState(internal)

    @Synchronized
    override fun start(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        externalStateMap: String
    ) {
        logger.d { "JAVASCRIPT: start(userId = $userId, sessionId = $sessionId)" }
        // The previous user's states are not shown under the new one.
        userIdSubject.onNext(None)
        // States that the script reports during init merge into this empty map. They become
        // visible only when the new user id is published.
        queryStateSubject.onNext(emptyMap())
        implementation().init(environment(thirdParty, lookalike, segments).copy(sessionId = sessionId), externalStateMap)
        userIdSubject.onNext(Some(userId))
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        externalQueryState: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) {
        // The new user starts from an empty events cache and an empty internal state.
        setEventsCache(emptyList())
        updateInternalState(emptyMap())
        start(userId, sessionId, thirdParty, segments, lookalike, externalQueryState)
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String) {
        // Ignored unless userId matches the published user. While None is published, every call is
        // ignored.
        if (userIdSubject.value?.orNull() != userId) return
        implementation().updateEnvironment(Environment(sessionId = sessionId))
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        // Uses the same user guard as updateSession, then sends an environment rebuilt from the
        // given data.
        if (userIdSubject.value?.orNull() != userId) return
        implementation().updateEnvironment(environment(thirdParty, lookalike, segments))
    }

    @Synchronized
    override fun processEvents(events: List<Event>) = implementation().processEvents(events)

    @Synchronized
    override fun calculateDelta(
        queryState: Map<String, StateSyncQueryState>,
        lastSentState: Map<String, StateSyncQueryState>
    ): String = implementation().calculateDelta(queryState, lastSentState)

    @Synchronized
    override fun updateExternalState(externalState: String, evaluate: Boolean, userId: String, deviceId: String): String {
        val merged = implementation().updateExternalState(externalState)
        // When evaluate is set, an empty Environment update is sent after the merge. The merged
        // external state is returned either way.
        if (evaluate) implementation().updateEnvironment(Environment())
        return merged
    }

    @Synchronized
    override fun migrateDirect(legacyState: Map<String, StateSyncQueryState>) = implementation().migrateDirect(legacyState)

    @Synchronized
    override fun migrateViaCache(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) = implementation().migrateViaCache(environment(thirdParty, lookalike, segments).copy(sessionId = sessionId))

    @Synchronized
    override fun mergeMigratedStates(): Pair<Map<String, StateSyncQueryState>, String> {
        val (internal, external) = implementation().mergeMigratedStates()
        // Internal states arrive as JSON and are parsed here, with JSON null giving an empty map.
        // The external state stays a string.
        return queryStatesAdapter.fromJson(internal).orEmpty() to external
    }

    // Keys in the change replace the current ones; the others stay.
    private fun onStateChange(updatedQueries: String) {
        // Example: current {a: s1, b: s2} and change {b: s3} give {a: s1, b: s3}. A JSON null
        // change leaves the states unchanged.
        queryStateSubject.onNext(queryStateSubject.value.orEmpty() + queryStatesAdapter.fromJson(updatedQueries).orEmpty())
    }

    private fun onErrors(errors: String) {
        errorReporter.report(errors)
    }

    /**
     * Each third-party list and the first-party segments become maps of id to true, so segments
     * {"4"} give "1p" to {"4": true}. A third-party key "1p" is overwritten by the first-party
     * entry. Each lookalike model maps its id to {"1p": weights}.
     */
    private fun environment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) = Environment(
        segments = thirdParty.mapValues { it.value.associateWith { true } } + ("1p" to segments.associateWith { true }),
        lookalikeModels = lookalike.models.associate { it.id to mapOf("1p" to it.weights) }
    )
}
