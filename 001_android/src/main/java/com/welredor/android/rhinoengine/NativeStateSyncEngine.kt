/*
 * Runs a query engine in-process behind the StateSyncEngine interface and publishes each query's
 * state for the current user. `create` builds a `QueryManager` from a JSON project definition.
 * `updateInternalState` and `setEventsCache` must then be called before `start`, which builds a
 * `UserState` and replays the cached events into it. After that, `updateSession`, `updateData`,
 * `processEvents` and `updateExternalState` each run one engine operation. Each operation replaces
 * the held `UserState` and pushes the new query states into `queryStateSubject`.
 * `queryStatesObservable` tags those states with the active user id and stays silent while no user
 * is set.
 */
package com.welredor.android.rhinoengine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.WelredorOutOfMemoryException
import com.welredor.android.engine.StateSyncEngine
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.NativeEvent
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.cohorts
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.welredor.queryengine.PJson
import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.queries.PartialEnvironment
import com.welredor.queryengine.queries.ProjectDefinition
import com.welredor.queryengine.queries.QueryEffect
import com.welredor.queryengine.queries.QueryManager
import com.welredor.queryengine.queries.QueryResult
import com.welredor.queryengine.queries.QueryStates
import com.welredor.queryengine.queries.UserState
import com.welredor.queryengine.state.CRDTState
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Suppress("TooManyFunctions")
class NativeStateSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker? = null,
) : StateSyncEngine {

    /**
     * Null until `create` succeeds and again after `close`; most operations fail with an error
     * while it is null.
     */
    private var queryManager: QueryManager<Any>? = null
    private val eventListAdapter = moshi.adapter<List<Event>>(
        Types.newParameterizedType(List::class.java, Event::class.java),
    )
    /**
     * Converts between query-state JSON and the app model, both for tracking and for
     * `toStateSyncQueryStates`.
     */
    private val queryStatesAdapter = moshi.adapter<Map<String, QueryState.StateSyncQueryState>>(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            QueryState.StateSyncQueryState::class.java,
        ),
    )
    /**
     * Writes the per-query `checksum -> state` maps that `mergeMigratedStates` returns as JSON.
     */
    private val mappedQueriesAdapter = moshi.adapter<Map<String, Map<String, Any?>>>(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java,
        ),
    )
    private val anyAdapter = moshi.adapter(Any::class.java)
    private val environmentAdapter = moshi.adapter(Environment::class.java)

    /**
     * Holds `None` while an engine start is in progress or no user exists, which both silences
     * `queryStatesObservable` and makes `isUserId` reject calls.
     */
    private val userIdSubject = BehaviorSubject.createDefault<Option<String>>(None)
    /**
     * Latest query states from `handleQueryResult`; reset to empty at each engine start so a new
     * user never sees the previous user's states.
     */
    private val queryStateSubject = BehaviorSubject.createDefault<Map<String, QueryState.StateSyncQueryState>>(emptyMap())

    override fun engineScheduler(): Scheduler = engineFactory.scheduler()

    /**
     * `switchMap` drops the previous user's stream on each user change. `distinctUntilChanged`
     * suppresses pairs equal to the last one, for example a re-evaluation that changed nothing.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.StateSyncQueryState>>> =
        userIdSubject.switchMap {
            when (it) {
                is None -> Observable.empty()
                is Some -> queryStateSubject
                    .map { map -> it.t to map }
                    .distinctUntilChanged()
            }
        }

    /**
     * Same stream reduced to the user's cohort list, as computed by `cohorts()` over the state
     * map.
     */
    override fun querySegmentsObservable(): Observable<Pair<String, List<String>>> =
        queryStatesObservable.map { (userId, states) -> userId to states.cohorts() }

    @Synchronized
    override fun close() {
        // Only drops the manager, so later calls fail with "not initialized" until `create` runs
        // again; the held user state and caches are kept.
        queryManager = null
    }

    @Synchronized
    override fun create(script: String) {
        // Throws on malformed JSON before `queryManager` is replaced, so a bad script leaves any
        // previous manager in place.
        val project = Json.decodeFromString<ProjectDefinition>(script)
        queryManager = QueryManager.create(project, propertyType)
        engineTracker?.trackCall("script", mapOf("js" to script))
    }

    /**
     * Data last sent to the engine, used by `updateData` to skip an update whose inputs are all
     * equal to these.
     */
    private var lastTpd: Map<String, List<String>>? = null
    private var lastLookalike: LookalikeData? = null
    private var lastSegments: Set<String>? = null

    /**
     * Lets the query engine read loosely typed values (maps, lists, numbers, strings, booleans),
     * usually decoded from JSON; every accessor returns null on a type it cannot interpret.
     */
    private val propertyType = object : PropertyType<Any> {
        override fun asString(p: Any): String? = p as? String

        // Numbers are taken as epoch milliseconds as-is; strings go through `DateAdapter`, and an
        // unparseable string gives null.
        override fun asTime(p: Any): Long? {
            return when (p) {
                is Number -> p.toLong()
                is String -> DateAdapter.fromDateString(p)?.time
                else -> null
            }
        }

        // Booleans count as numbers, so `true` compares as 1.0 and `false` as 0.0.
        override fun asNumber(p: Any): Double? = when (p) {
            is Number -> p.toDouble()
            is Boolean -> if (p) 1.0 else 0.0
            else -> null
        }

        // Any nonzero number is true, so 0.5 is true and 0 or 0.0 is false; strings give null.
        override fun asBoolean(p: Any): Boolean? = when (p) {
            is Boolean -> p
            is Number -> p.toDouble() != 0.0
            else -> null
        }

        // A non-map value has no properties, so the result is null for any path.
        override fun getProperty(p: Any, path: List<String>): Any? {
            return (p as? Map<String, Any>)?.getPropertyOrNull(path)
        }

        override fun arrayLength(p: Any): Int? {
            return (p as? List<Any>)?.size
        }

        override fun arrayIndex(p: Any, index: Int): Any? {
            return (p as? List<Any>)?.getOrNull(index)
        }

        override fun asPropertyObject(p: Any): PropertyObject<Any>? {
            return (p as? Map<String, Any>)?.let { map ->
                object : PropertyObject<Any> {
                    override fun getProperty(path: List<String>): Any? {
                        return map.getPropertyOrNull(path)
                    }

                    // An array element has no properties of its own: paths read the element itself.
                    override fun getProperty_(path: List<String>): Any? {
                        return map.getPropertyOrNull(path)
                    }
                }
            }
        }

        // Walks nested maps one key at a time, and any non-map along the way yields null. For path
        // `["a","b"]`, `{"a":{"b":5}}` gives 5 and `{"a":5}` gives null. An empty path returns the
        // map itself.
        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any>.getPropertyOrNull(path: List<String>): Any? =
            path.fold<String, Any?>(this) { acc, key -> (acc as? Map<String, Any>)?.get(key) }
    }

    /**
     * Events replayed by `init` at engine start and by `mergeMigratedStates`; cleared by
     * `updateUser`.
     */
    private var eventsCache: List<Event> = emptyList()
    @Synchronized
    override fun setEventsCache(cachedEvents: List<Event>) {
        eventsCache = cachedEvents
    }

    /**
     * Stored query states that `start` requires; `start` throws if this is still null.
     */
    private var internalState: Map<String, QueryState.StateSyncQueryState>? = null
    @Synchronized
    override fun updateInternalState(internal: Map<String, QueryState.StateSyncQueryState>) {
        internalState = internal
    }

    /**
     * Replaced after every operation by `handleQueryResult`; `doOperation` throws while it is
     * null.
     */
    private var userState: UserState? = null
    /**
     * Last merged external state, kept so `mergeMigratedStates` can rebuild a user state without
     * going through `start`.
     */
    private var externalStateMap: Map<String, CRDTState> = emptyMap()
    @Synchronized
    override fun start(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        externalStateMap: String,
    ) {
        logger.d { "JAVASCRIPT: updateScript(userId = $userId, sessionId = $sessionId)" }

        // Decoded before the manager check, so malformed external state throws even on an
        // uninitialized engine.
        val externalState = Json.decodeFromString<Map<String, CRDTState>>(externalStateMap)

        val queryManager = queryManager ?: error("Engine not initialized")

        // Keeps only states for queries in the current project. Entries whose first result is not
        // a Boolean are also dropped, in `toNativeQueryState`.
        val queryStates = internalState
            ?.filterKeys { it in queryManager.queryIds }
            ?.toNativeQueryStates() ?: error("Internal state is null")

        // The effect's clock is the wall clock, read each time the engine asks for the time.
        userState = UserState.create(
            queryStates, externalState, QueryEffect.createDefault {
                System.currentTimeMillis()
            },
        )

        startEngine(queryManager, userId, sessionId, thirdParty, segments, lookalike)

        logger.d { "JAVASCRIPT: updateScript($sessionId) end" }
    }

    /**
     * Shared by `start` and `updateUser`. It runs `init` and the first environment update on
     * whatever `userState` is held at that moment, and announces the user only after both succeed.
     */
    private fun startEngine(
        queryManager: QueryManager<Any>,
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
    ) {
        // Unsets the user first, so `updateSession` and `updateData` calls for any user are
        // ignored until this start finishes.
        userIdSubject.onNext(None)
        queryStateSubject.onNext(emptyMap())

        doOperation("init") { _, us ->
            engineTracker?.trackCall(
                "init",
                mapOf(
                    "internal_state" to us.internalStateMap.serialize(),
                    "environment" to """{ "sessionId" : "$sessionId" }""",
                    "event_history" to eventListAdapter.toJson(eventsCache),
                ),
            )

            // Replays the cached event history into the new state, tagged with the new session id.
            queryManager.init(us, sessionId, eventsCache.map { it.toNativeEvent() })
        }

        lastTpd = thirdParty
        lastLookalike = lookalike

        // First-party segments are reduced to ids the project defines. For example, with segments
        // {"s1","x"} and query ids {"s1","s2"}, only {"s1"} is sent and stored.
        val existingSegments = this.queryManager?.queryIds ?: emptySet()
        val filteredSegments = segments.intersect(existingSegments)

        lastSegments = filteredSegments

        doOperation("updateEnvironment (init)") { e, us ->
            engineTracker?.trackCall(
                "updateEnvironment",
                mapOf("environment" to environmentAdapter.toJson(mapDataToEnvironmentForLogging(thirdParty, lookalike, filteredSegments))),
            )

            e.updateEnvironment(us, mapDataToEnvironment(thirdParty, lookalike, filteredSegments))
        }

        // Emitting the id here resumes `queryStatesObservable`, which then replays the latest
        // states from `queryStateSubject`.
        userIdSubject.onNext(Some(userId))
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String) {
        // Calls for any user other than the active one are dropped silently, including calls made
        // while a start is still running.
        if (!isUserId(userId)) { return }

        logger.d { "JAVASCRIPT: updateSession" }
        doOperation("updateSession") { e, us ->
            engineTracker?.trackCall("updateEnvironment", mapOf("environment" to environmentAdapter.toJson(Environment(sessionId = sessionId))))

            e.updateEnvironment(us, PartialEnvironment(sessionId = sessionId))
        }
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>,
    ) {
        // The segments are compared and stored here as given, with no filtering against query ids.
        if (!isUserId(userId)) { return }
        // Only update data if they are different
        if (thirdParty == lastTpd && lookalike == lastLookalike && segments == lastSegments) return

        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = segments

        logger.d { "JAVASCRIPT: updateData(userId = $userId, segments = $segments" }
        doOperation("updateData") { e, us ->
            engineTracker?.trackCall(
                "updateEnvironment",
                mapOf(
                    "environment" to environmentAdapter.toJson(
                        mapDataToEnvironmentForLogging(thirdParty, lookalike, segments),
                    ),
                ),
            )

            e.updateEnvironment(us, mapDataToEnvironment(thirdParty, lookalike, segments))
        }
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        externalQueryState: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
    ) {
        logger.d { "JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, segments = $segments)" }

        val queryManager = queryManager ?: error("Engine not initialized")

        // Clears the previous user's events and internal states before the engine restarts.
        setEventsCache(emptyList())
        updateInternalState(emptyMap())
        // Merges the new user's external state without re-evaluating; the merge also replaces
        // `userState` that `startEngine` then runs on. If no user state exists yet, this only
        // reports and the following start fails.
        updateExternalState(externalQueryState, false)

        // Unlike `start`, this does not rebuild `userState` from stored internal state.
        startEngine(queryManager, userId, sessionId, thirdParty, segments, lookalike)

        logger.d { "JAVASCRIPT: updateUser($sessionId) end" }
    }

    @Synchronized
    override fun processEvents(events: List<Event>) {
        logger.d { "JAVASCRIPT: processEvents(${events.size})" }
        doOperation("processEvents") { e, us ->
            engineTracker?.trackCall("process", mapOf("events" to eventListAdapter.toJson(events)))

            e.process(us, events.map { it.toNativeEvent() })
        }
    }

    @Synchronized
    override fun calculateDelta(
        queryState: Map<String, StateSyncQueryState>,
        lastSentState: Map<String, StateSyncQueryState>,
    ): String {
        logger.d { "JAVASCRIPT: calculateDelta($queryState, $lastSentState)" }
        return try {
            // The delta is computed before tracking, so a null manager throws after the tracking
            // call and without a delta.
            val delta = queryManager?.calculateDelta(queryState.toNativeQueryStates(), lastSentState.toNativeQueryStates())
            engineTracker?.trackCall("calculateDelta", mapOf("stateMap" to queryStatesAdapter.toJson(queryState), "lastSent" to queryStatesAdapter.toJson(lastSentState)))
            delta ?: error("Engine not initialised.")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    @Synchronized
    override fun updateExternalState(
        externalState: String,
        evaluate: Boolean,
        userId: String,
        deviceId: String
    ): String {
        logger.d { "JAVASCRIPT: updateExternalState($externalState)" }
        // No manager throws. No user state only reports an error and returns "{}", leaving
        // `externalStateMap` untouched.
        return queryManager?.let { queryManager ->
            userState?.let { us ->
                queryManager.updateExternalState(us, externalState).let { (result, mergedState) ->
                    engineTracker?.trackCall("updateExternalState", mapOf("externalState" to externalState))
                    handleQueryResult("updateExternalState", result)

                    // An empty partial environment changes no inputs but makes the engine evaluate
                    // the queries again against the merged state.
                    if (evaluate) {
                        doOperation("updateEnvironment (externalState)") { e, us ->
                            engineTracker?.trackCall("updateEnvironment", mapOf("environment" to "{}"))

                            e.updateEnvironment(us, PartialEnvironment())
                        }
                    }

                    // Stored after the optional re-evaluation, and only on success, for later use
                    // by `mergeMigratedStates`.
                    externalStateMap = Json.decodeFromString<Map<String, CRDTState>>(mergedState)
                    mergedState
                }
            } ?: run {
                errorReporter.report(
                    "QueryManager is null when attempting to updateExternalState",
                    IllegalStateException("QueryManager is not initialised"),
                )
                "{}"
            }
        } ?: error("Engine not initialised.")
    }

    /**
     * Common exit for every engine operation. It adopts the new user state even when the result
     * carries errors, reports those errors as one joined message, publishes the states and tracks
     * the change.
     */
    private fun handleQueryResult(operation: String, result: QueryManager.Result) {
        userState = result.userState

        result.errors.forEach { logger.e { "Got error ($operation): $it" } }

        if (result.errors.isNotEmpty()) {
            errorReporter.report(result.errors.joinToString("\n"))
        }

        queryStateSubject.onNext(result.userState.internalStateMap.toStateSyncQueryStates())

        engineTracker?.trackCall("state_change", mapOf("delta" to result.userState.internalStateMap.serialize()))
    }

    /**
     * Requires both a manager and a user state, and throws before running the block if either is
     * missing.
     */
    private fun doOperation(
        operation: String,
        block: (QueryManager<Any>, UserState) -> QueryManager.Result
    ) {
        val qm = queryManager ?: error("Query manager is null")
        val us = userState ?: error("User state is null")

        val result = block(qm, us)
        logger.d { "Operation: $operation" }
        logger.d { "result: $result" }
        handleQueryResult(operation, result)
    }

    /**
     * Has no effect on this engine; migration here goes through `mergeMigratedStates` instead.
     */
    @Synchronized
    override fun migrateDirect(legacyState: Map<String, StateSyncQueryState>) {
        // Intentionally empty.
    }

    @Synchronized
    override fun migrateViaCache(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
    ) {
        // Intentionally empty.
    }

    /**
     * Rebuilds query states from scratch from the saved external state and the cached events. It
     * returns the internal states with their state payloads removed, plus JSON mapping each query
     * id to `{checksum: state}`.
     */
    @Synchronized
    override fun mergeMigratedStates(): Pair<Map<String, StateSyncQueryState>, String> {
        val queryManager = queryManager ?: error("Engine not initialized")

        // Starts from no internal query state, so the results come only from `externalStateMap`
        // and the replayed events.
        val userState = UserState.create(
            emptyMap<String, StateSyncQueryState>().toNativeQueryStates(),
            externalStateMap,
            QueryEffect.createDefault {
                System.currentTimeMillis()
            }
        )

        val result = queryManager.process(
            userState,
            eventsCache.map { event -> event.toNativeEvent() },
        )

        // The payload is removed here because it is returned separately inside the external JSON.
        val internalState = result.userState.internalStateMap.toStateSyncQueryStates()
            .mapValues { (_, queryState) -> queryState.copy(state = null) }

        val externalState = result.userState.internalStateMap.toStateSyncQueryStates()
            .mapValues { (_, queryState) ->
                    mapOf(queryState.checksum to (queryState.state))
            }
        // Also adopts the rebuilt state as current and publishes it, like any other operation.
        handleQueryResult("process", result)

        return internalState to (mappedQueriesAdapter.toJson(externalState))
    }

    /**
     * Returns false while the subject holds `None`, because `orNull()` then gives null.
     */
    private fun isUserId(userId: String): Boolean {
        return userIdSubject.value?.orNull() == userId
    }

    private fun mapDataToEnvironmentForLogging(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>,
    ): Environment {
        return Environment(
            segments = mapToSegmentsMap(thirdParty, segments),
            lookalikeModels = lookalike.asJsonMap(),
        )
    }

    private fun mapDataToEnvironment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>,
    ): PartialEnvironment {
        return PartialEnvironment(
            segments = mapToSegmentsMap(thirdParty, segments),
            lookalikeModels = lookalike.asJsonMap(),
        )
    }

    /**
     * Builds provider -> `{segment: true}` maps, with first-party segments under "1p". For
     * example, `{"a":["x","y"]}` with {"s"} gives `{"a":{"x":true,"y":true},"1p":{"s":true}}`.
     */
    private fun mapToSegmentsMap(
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
    ): Map<String, Map<String, Boolean>> {
        return thirdParty.mapValues { (_, segments) ->
            segments.associateWith { true }
        }.toMutableMap().apply {
            // Written last, so it replaces any third-party entry keyed "1p".
            put("1p", segments.associateWith { true })
        }
    }

    /**
     * Maps each model id to its weights under "1p"; `associate` keeps the last model when ids
     * repeat.
     */
    private fun LookalikeData.asJsonMap(): Map<String, Map<String, Map<String, Double>>> =
        models.associate { model -> model.id to mapOf("1p" to model.weights) }

    internal fun Map<String, QueryState.StateSyncQueryState>.toNativeQueryStates(): QueryStates =
        QueryStates.create(mapNotNull { (id, state) -> state.toNativeQueryState()?.let { id to it } }.toMap())

    private fun QueryState.StateSyncQueryState.toNativeQueryState(): com.welredor.queryengine.queries.QueryState? {
        // Only the first value of the result map is read, and a missing or non-Boolean value makes
        // the whole entry null so the caller drops it.
        val result = this.result.values.firstOrNull() as? Boolean
        return result?.let {
            com.welredor.queryengine.queries.QueryState(
                checksum = checksum,
                state = state.toCRDTState(),
                result = QueryResult(result),
                activations = this.activations.mapValues { entry -> entry.value.orEmpty().toSet() },
            )
        }
    }

    /**
     * Converts through the engine's JSON serialization and the Moshi adapter; a null parse gives
     * an empty map.
     */
    private fun QueryStates.toStateSyncQueryStates(): Map<String, QueryState.StateSyncQueryState> =
        queryStatesAdapter.fromJson(this.serialize()) ?: emptyMap()

    /**
     * Bridges the two JSON libraries: Moshi writes the loosely typed state, then the query
     * engine's JSON decoder parses it as `CRDTState`.
     */
    private fun Any?.toCRDTState(): CRDTState =
        this.let { anyAdapter.toJson(this) }.let { json ->
            PJson.json.decodeFromString<CRDTState>(json)
        }

    /**
     * An event time that `DateAdapter` cannot parse becomes 0L, the epoch.
     */
    private fun Event.toNativeEvent() =
        NativeEvent(name, properties, DateAdapter.fromDateString(this.time)?.time ?: 0L, sessionId, viewId)
}
