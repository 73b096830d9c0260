/*
 * Runs a JavaScript event-sync script inside an engine made by a factory and talks to it by
 * evaluating calls to its init, query_ids, process_events and update_environment functions, with
 * arguments serialized to JSON by Moshi. updateScript has to succeed first: it builds a new
 * implementation, evaluates the script, starts it, and only then swaps it in. Until then, and
 * after close, updateSession, updateData, updateUser and processEvents throw
 * IllegalStateException. Query-state deltas from the script's state-change callback are merged
 * into queryStateSubject. They reach subscribers, paired with the user id, only while
 * userIdSubject holds a user. Every public mutator is synchronized on the instance.
 */
package com.welredor.android.rhinoengine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.EngineExecutionThrowable
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EventSyncEngine
import com.welredor.android.engine.WelredorOutOfMemoryException
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.cohorts
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject

internal class RhinoEventSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : EventSyncEngine {
    /**
     * Stays null until the first successful updateScript and is reset to null by close.
     */
    private var engine: EngineImplementation? = null

    private val environmentAdapter = moshi.adapter(Environment::class.java)
    /**
     * May be null, in which case every trackCall below is skipped.
     */
    private val engineTracker = engineFactory.engineTracker
    private val eventListAdapter: JsonAdapter<List<Event>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Event::class.java))
    private val queryStatesAdapter: JsonAdapter<Map<String, EventSyncQueryState>> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                EventSyncQueryState::class.java)
        )

    // Current user id; empty while the engine is being (re)started for a user
    private val userIdSubject = BehaviorSubject.createDefault(Option.empty<String>())

    /**
     * Holds the merged query states of the running engine. startEngine resets it to the filtered
     * initial map, and onStateChange merges deltas into it.
     */
    private val queryStateSubject =
        BehaviorSubject.createDefault<Map<String, EventSyncQueryState>>(emptyMap())

    /**
     * While the user id is empty, switchMap subscribes to an empty stream, so nothing is emitted.
     * Once Some(userId) arrives, the BehaviorSubject replays its latest map paired with that id.
     * distinctUntilChanged then drops consecutive equal pairs.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, EventSyncQueryState>>> =
        userIdSubject.switchMap { maybeUserId ->
            when (maybeUserId) {
                is Some -> {
                    val userId = maybeUserId.t
                    queryStateSubject
                        .map { Pair(userId, it) }
                        .distinctUntilChanged()
                }

                else -> Observable.empty()
            }
        }

    /**
     * Keeps the user id and maps each emitted state map through cohorts().
     */
    override fun querySegmentsObservable(): Observable<Pair<String, List<String>>> =
        queryStatesObservable
            .map { it.first to it.second.cohorts() }

    /**
     * Last data sent through update_environment, used by updateData to skip repeated calls.
     * startEngine stores the filtered segments here, while updateData stores segments as given.
     */
    private var lastTpd: Map<String, List<String>>? = null
    private var lastLookalike: LookalikeData? = null
    private var lastSegments: Set<String>? = null

    override fun engineScheduler(): Scheduler = engineFactory.scheduler()

    @Synchronized
    override fun close() {
        engine?.close()
        engine = null
    }

    @Synchronized
    override fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d {
            "JAVASCRIPT: updateScript(" +
                "userId = $userId, " +
                "sessionId = $sessionId, " +
                "cachedEvents = ${cachedEvents.size}, " +
                "unprocessedEvents = ${unprocessedEvents.size}, " +
                "maxCachedEvents = $maxCachedEvents)"
        }
        // The new engine is stored only after the script evaluates and startEngine succeeds. If
        // either throws, the new engine is closed and the field keeps the previous engine.
        val implementation = engineFactory.create(0)
        try {
            // Callbacks are registered before the script runs, so state changes and errors raised
            // during evaluation and init are delivered.
            implementation.setCallbacks(::onStateChange, ::onErrors)
            try {
                implementation.evaluate(script)
            } catch (oom: OutOfMemoryError) {
                // The wrapper is still caught by the outer Throwable handler, so the new
                // implementation is closed before it propagates.
                throw WelredorOutOfMemoryException(oom)
            }
            engineTracker?.trackCall("script", mapOf("js" to script))
            startEngine(
                implementation = implementation,
                userId = userId,
                sessionId = sessionId,
                queryState = queryState,
                cachedEvents = cachedEvents,
                unprocessedEvents = unprocessedEvents,
                thirdParty = thirdParty,
                segments = segments,
                lookalike = lookalike,
                maxCachedEvents = maxCachedEvents
            )
        } catch (e: Throwable) {
            // Catching Throwable means any failure, errors included, closes the half-started
            // implementation. The engine field is left untouched.
            implementation.close()
            throw e
        }
        // The previous engine is closed only after the new one has started successfully.
        engine?.close()
        engine = implementation
        logger.d { "JAVASCRIPT: updateScript($sessionId) end" }
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String, events: List<Event>) {
        // Calls for a user other than the one published by startEngine are ignored silently, as
        // are calls made while the id is empty.
        if (!isUserId(userId)) return

        logger.d { "JAVASCRIPT: updateSession" }

        val e = engine ?: throw IllegalStateException("Engine not initialized")
        // Events are processed before the environment switches to the new session id.
        e.esProcessEvents(events)
        e.esUpdateEnvironment(Environment(sessionId))
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        if (!isUserId(userId)) return
        // Skips only when all three values equal the last ones sent, compared with equals.
        if (thirdParty == lastTpd && lookalike == lastLookalike && segments == lastSegments) return
        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = segments

        logger.d { "JAVASCRIPT: updateData(userId = $userId, segments = $segments" }

        val e = engine ?: throw IllegalStateException("Engine not initialized")
        e.esUpdateEnvironment(mapDataToEnvironment(thirdParty, lookalike, segments))
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d {
            "JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, " +
                "segments = $segments)"
        }

        val e = engine ?: throw IllegalStateException("Engine not initialized")
        // Restarts the current engine without evaluating the script again. Query state starts
        // empty and there are no unprocessed events, so init replaces whatever state the script
        // held.
        startEngine(
            implementation = e,
            userId = userId,
            sessionId = sessionId,
            queryState = emptyMap(),
            cachedEvents = cachedEvents,
            unprocessedEvents = emptyList(),
            thirdParty = thirdParty,
            segments = segments,
            lookalike = lookalike,
            maxCachedEvents = maxCachedEvents
        )
        logger.d { "JAVASCRIPT: updateUser($sessionId) end" }
    }

    @Synchronized
    override fun processEvents(events: List<Event>) {
        logger.d { "JAVASCRIPT: processEvents(${events.size})" }
        val e = engine ?: throw IllegalStateException("Engine not initialized")
        e.esProcessEvents(events)
    }

    private fun startEngine(
        implementation: EngineImplementation,
        userId: String,
        sessionId: String,
        queryState: Map<String, EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        // Clearing the id first switches queryStatesObservable subscribers to an empty stream and
        // makes isUserId fail until the restart finishes.
        userIdSubject.onNext(Option.empty())

        val scriptQueryIds = implementation.queryIds()

        // the engine is fed only with query states and segments whose ids are known to the current script,
        // so state left over from another user or script is not restored into it
        val filteredQueryState = queryState.filterKeys { scriptQueryIds.contains(it) }
        // Example: segments {a, b} with script ids {a, c} leaves {a}.
        val filteredSegments = segments.intersect(scriptQueryIds)

        queryStateSubject.onNext(filteredQueryState)

        // init gets only the session id, with empty segments and lookalike models. The real data
        // is applied afterwards by esUpdateEnvironment. The cache keeps room for the unprocessed
        // events: with maxCachedEvents 500 and 200 unprocessed events, the last 1300 cached events
        // are kept. Once unprocessed events exceed 1500, max clamps the count to 0 and the cache
        // is empty.
        implementation.initialize(
            queryStates = filteredQueryState,
            environment = Environment(sessionId, segments = emptyMap(), lookalikeModels = emptyMap()),
            eventsCache = cachedEvents.takeLast(Math.max(maxCachedEvents + MAX_API_EVENTS - unprocessedEvents.size, 0))
        )

        if (unprocessedEvents.isNotEmpty()) {
            // Unprocessed events go through process_events after init rather than into the initial
            // cache.
            implementation.esProcessEvents(unprocessedEvents)
        }

        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = filteredSegments

        implementation.esUpdateEnvironment(
            mapDataToEnvironment(thirdParty, lookalike, filteredSegments)
        )
        // Publishing the id last resumes queryStatesObservable with the replayed state map.
        userIdSubject.onNext(Option.just(userId))
    }

    /**
     * Logs the whole script at debug level and wraps any failure, OutOfMemoryError included,
     * together with the script text.
     */
    private fun EngineImplementation.evaluateAndLog(script: String): Any? {
        logger.d {
            "JAVASCRIPT: $script"
        }

        return try {
            evaluate(script)
        } catch (throwable: Throwable) {
            throw EngineExecutionThrowable(script, throwable)
        }
    }

    private fun EngineImplementation.initialize(
        queryStates: Map<String, EventSyncQueryState>,
        environment: Environment,
        eventsCache: List<Event>
    ) {
        try {
            val queryStatesAsString = queryStatesAdapter.toJson(queryStates)
            val environmentAsString = environmentAdapter.toJson(environment)
            val eventsCacheAsString = eventListAdapter.toJson(eventsCache)

            // Builds the call by placing the three JSON texts directly as arguments, in the order
            // the script's init expects: query states, environment, then events.
            val script = "init($queryStatesAsString,$environmentAsString,$eventsCacheAsString)"

            engineTracker?.trackCall(
                "init",
                mapOf(
                    "query_states" to queryStatesAsString,
                    "environment" to environmentAsString,
                    "event_history" to eventsCacheAsString
                )
            )
            evaluateAndLog(script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun EngineImplementation.queryIds(): Set<String> {
        val expression = "query_ids()"
        try {
            val result = evaluateAndLog(expression)

            // The result must be a List whose elements are all Strings. For example, ["q1", "q2"]
            // becomes {q1, q2}, and an empty list gives an empty set. A non-list, or a list
            // holding anything else, throws IllegalArgumentException with the result.
            return (result as? List<*>).toOption()
                .flatMap { maybeList ->
                    if (maybeList.all { it is String }) {
                        // The cast relies on the element check above.
                        Some(maybeList as List<String>)
                    } else {
                        None
                    }
                }
                .map { it.toSet() }
                .getOrElse {
                    throw IllegalArgumentException("queryIds is returning an incorrect type: $result")
                }
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun EngineImplementation.esUpdateEnvironment(environment: Environment) {
        try {
            val environmentAsString = environmentAdapter.toJson(environment)

            val script = "update_environment($environmentAsString)"

            engineTracker?.trackCall(
                "update_environment",
                mapOf("environment" to environmentAsString)
            )
            evaluateAndLog(script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun EngineImplementation.esProcessEvents(events: List<Event>) {
        try {
            val eventsAsString = eventListAdapter.toJson(events)

            val script = "process_events($eventsAsString)"

            engineTracker?.trackCall("process_events", mapOf("events" to eventsAsString))
            evaluateAndLog(script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    // first-party segments and lookalike weights are stored under the "1p" key
    private fun mapDataToEnvironment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ): Environment {
        // Example: thirdParty {x: [c1]} with segments {s} gives {x: {c1: true}, 1p: {s: true}}. A
        // third-party key named 1p is replaced by the first-party map.
        val segs = thirdParty
            .mapValues { it.value.map { c -> c to true }.toMap() }
            .toMutableMap()
        segs["1p"] = segments.map { it to true }.toMap()
        return Environment(
            segments = segs,
            lookalikeModels = lookalike.models.map { it.id to mapOf("1p" to it.weights) }.toMap()
        )
    }

    /**
     * Returns false while the subject holds an empty Option.
     */
    private fun isUserId(userId: String): Boolean = userIdSubject.value?.orNull() == userId

    private fun onStateChange(updatedQueries: String) {
        engineTracker?.trackCall("state_change", mapOf("delta" to updatedQueries))
        // The BehaviorSubject always has a value, so blockingGet returns the current map at once.
        // Delta entries override existing keys. A null parse result adds nothing but still
        // re-emits the same map.
        val mergedQueryStates = queryStateSubject.first(emptyMap()).blockingGet().toMutableMap()
        mergedQueryStates.putAll(queryStatesAdapter.fromJson(updatedQueries).orEmpty())
        queryStateSubject.onNext(mergedQueryStates)
    }

    private fun onErrors(errors: String) {
        // The error text from the script is passed on unchanged.
        errorReporter.report(errors)
    }

    companion object {
        /**
         * Headroom added to maxCachedEvents when startEngine sizes the initial event cache.
         */
        private const val MAX_API_EVENTS = 1_000
    }
}
