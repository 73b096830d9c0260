/*
 * Runs compiled queries against events and environment changes, and returns per-query states along
 * with error messages. Each public entry point first writes fields on a shared QueryEffect and
 * then goes through process. That method picks queries by strategy, applies segment transitions
 * and calls processInterpret for each chosen query. processInterpret lifts the event into a CRDT
 * state and appends it to the stored state with the Munger. It then folds in external state for
 * interpretation only. Input maps are never mutated; new maps are built with merge, where entries
 * from the second map win.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.Event
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Munger

/**
 * All three maps are keyed by query code, except queriesByEvent, which maps an event name to the
 * codes triggered by it; queryMetadataMap holds each query's checksum.
 */
class QueryWorker<P : Any>(
    private val rawQueries: Map<String, ExternalQuery<P>>,
    private val queryMetadataMap: Map<String, String>,
    private val queriesByEvent: Map<String, List<String>>,
    private val propertyType: PropertyType<P>,
    private val munger: Munger
) {
    /**
     * From process, queries is the whole input map with the updated entries overlaid. From
     * processMany with an empty event list it is empty.
     */
    data class Result(
        val queries: Map<String, QueryState>,
        val errors: List<String>
    ) {
        companion object {
            internal fun create(
                queries: Map<String, QueryState>,
                errors: List<String> = emptyList()
            ): Result {
                return Result(queries, errors)
            }
        }
    }

    /**
     * Placeholder passed when processing is not triggered by a real event; every property lookup
     * on it yields null.
     */
    private val emptyEvent: Event<P> = object : Event<P> {
        override val name = ""
        override val time = 0L
        override val sessionId = null
        override val viewId = null
        override fun getProperty_(path: List<String>): P? = null
        override fun getProperty(path: List<String>): P? = null
    }

    // Merges per provider; only providers present in `b` are kept in the result.
    private val monoidSegmentMap: QueryMonoid<Map<String, Map<String, Boolean>>> =
        object : QueryMonoid<Map<String, Map<String, Boolean>>> {
            override val identity: Map<String, Map<String, Boolean>>
                get() = emptyMap()

            override fun append(
                a: Map<String, Map<String, Boolean>>,
                b: Map<String, Map<String, Boolean>>
            ): Map<String, Map<String, Boolean>> {
                // Example: a = {"1p":{"1":true},"3p":{"x":true}} and b = {"1p":{"2":false}} give
                // {"1p":{"1":true,"2":false}}.
                return b.entries.associate { (k, v) ->
                    k to (a[k]?.let { merge(it, v) } ?: v)
                }
            }
        }

    /**
     * Overwrites the effect fields from the full environment and installs a no-op activation
     * callback, so bootstrapping never reports segment activations.
     */
    fun bootstrap(
        cachedStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        effects: QueryEffect,
        environment: PartialEnvironment,
        eventsCache: List<Event<P>>
    ): Result {
        effects.currentSession = environment.sessionId
        effects.currentView = environment.viewId
        val segments = environment.segments ?: emptyMap()
        effects.segments = segments
        effects.segmentsArray = segmentMapToArray(segments)
        effects.lookalikeModels = environment.lookalikeModels ?: emptyMap()
        effects.setSegmentActivation = { _, _, _ -> }
        // Queries that are new or whose checksum changed since the cached state
        val newOrModifiedQueriesMap = queryMetadataMap.mapNotNull { (k, checksum) ->
            if (cachedStateMap[k]?.checksum == checksum) {
                // The checksum is unchanged, so the cached state is reused.
                null
            } else {
                // A code with a checksum but no raw query is dropped here.
                rawQueries[k]?.let {
                    // A fresh query starts from Null state, with a result from interpreting Null
                    // and no activations.
                    val emptyState = CRDTState.Null
                    val queryResult = it.interpret(emptyState, effects)
                    val queryState = QueryState(checksum, emptyState, queryResult, emptyMap())
                    k to queryState
                }
            }
        }.toMap()

        // With no cached events, the fresh states simply overlay the cached ones. With events and
        // new queries, the events are replayed into the new queries only, because Bootstrap keeps
        // just the codes in the map passed in.
        return if (eventsCache.isEmpty()) {
            Result.create(merge(cachedStateMap, newOrModifiedQueriesMap))
        } else if (newOrModifiedQueriesMap.isNotEmpty()) {
            // The events are non-empty here, so the result holds every new or modified query, even
            // one that no event touched.
            val bootstrappedResult = processMany(
                newOrModifiedQueriesMap,
                externalStateMap,
                effects,
                eventsCache,
                QueryProcessStrategy.Bootstrap
            )
            Result.create(merge(cachedStateMap, bootstrappedResult.queries), bootstrappedResult.errors)
        } else {
            Result.create(cachedStateMap)
        }
    }

    /**
     * Null fields of the partial environment leave the current effect values in place.
     */
    fun updateEnvironment(
        internalStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        effects: QueryEffect,
        partialEnvironment: PartialEnvironment,
        setSegmentActivationFunction: (String, String, String) -> Unit
    ): Result {
        val segments: Map<String, Map<String, Boolean>> = if (partialEnvironment.segments != null) {
            // Providers absent from the partial segments are dropped, as the monoid keeps only
            // keys of its second argument.
            monoidSegmentMap.append(effects.segments, partialEnvironment.segments) ?: effects.segments
        } else effects.segments

        if (partialEnvironment.viewId != null) {
            effects.currentView = partialEnvironment.viewId
        }

        if (partialEnvironment.sessionId != null) {
            effects.currentSession = partialEnvironment.sessionId
        }

        if (partialEnvironment.lookalikeModels != null) {
            effects.lookalikeModels = partialEnvironment.lookalikeModels
        }

        effects.segments = segments
        if (partialEnvironment.segments != null) {
            // The array form is rebuilt only when segments were supplied; otherwise it still
            // matches the unchanged map.
            effects.segmentsArray = segmentMapToArray(segments)
        }

        // From this call on, queries can report activations through the caller's callback instead
        // of the bootstrap no-op.
        effects.setSegmentActivation = setSegmentActivationFunction
        return process(
            internalStateMap = internalStateMap,
            externalStateMap = externalStateMap,
            effects = effects,
            event = emptyEvent,
            processStrategy = QueryProcessStrategy.UpdateEnvironment
        )
    }

    /**
     * Reinterprets every known query that has an entry in externalStateMap; the placeholder event
     * adds nothing to the state through lift.
     */
    fun updateExternalState(
        internalStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        effects: QueryEffect
    ): Result {
        return process(
            internalStateMap = internalStateMap,
            externalStateMap = externalStateMap,
            effects = effects,
            event = emptyEvent,
            processStrategy = QueryProcessStrategy.UpdateExternalState
        )
    }

    /**
     * Events are applied in order, and each one sees the states produced by the earlier ones. If
     * event 1 updates query "q" and event 2 also triggers "q", the second run starts from the
     * first run's output. Errors are concatenated in event order.
     */
    fun processMany(
        internalStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        effects: QueryEffect,
        events: List<Event<P>>,
        processStrategy: QueryProcessStrategy = QueryProcessStrategy.Event
    ): Result {
        val accumulatedErrors = mutableListOf<String>()
        val accumulatedStateMap = mutableMapOf<String, QueryState>()
        for (event in events) {
            val result = process(
                internalStateMap = merge(internalStateMap, accumulatedStateMap),
                externalStateMap = externalStateMap,
                effects = effects,
                event = event,
                processStrategy = processStrategy
            )
            accumulatedStateMap.putAll(result.queries)
            accumulatedErrors.addAll(result.errors)
        }

        return Result.create(accumulatedStateMap, accumulatedErrors)
    }

    private fun process(
        internalStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        effects: QueryEffect,
        event: Event<P>,
        processStrategy: QueryProcessStrategy
    ): Result {
        val accumulateErrors = mutableListOf<String>()
        val accumulateStateMap = mutableMapOf<String, QueryState>()
        val queriesToProcess = queriesToProcess(
            queriesByEvent = queriesByEvent,
            internalStateMap = internalStateMap,
            externalStateMap = externalStateMap,
            event = event,
            strategy = processStrategy
        )
        // The transition is applied before any query runs, so queries triggered by a SegmentEntry
        // event already see the new segment.
        updateWithTransitionsIfRequired(event, effects)
        // A code with a checksum but no state starts from Null with a false result. A code with
        // neither throws outside the try, so that exception is not caught.
        queriesToProcess.forEach { queryCode ->
            val queryState = internalStateMap[queryCode]
                ?: queryMetadataMap[queryCode]?.let { QueryState(it, CRDTState.Null, QueryResult(false), emptyMap()) }
                ?: throw IllegalStateException("No checksum found for id: $queryCode")

            val state = try {
                processInterpret(
                    event = event,
                    effects = effects,
                    externalStateMap = externalStateMap,
                    queryCode = queryCode,
                    queryState = queryState
                )
            } catch (error: Throwable) {
                // A failing query keeps its prior state, so one bad query does not block the
                // others.
                accumulateErrors.add("Failed to interpret query $queryCode, Got $error")
                queryState
            }
            accumulateStateMap[queryCode] = state
        }
        return Result.create(merge(internalStateMap, accumulateStateMap), accumulateErrors)
    }

    /**
     * Entry sets "1p"[n] to true and exit sets it to false; other providers are untouched.
     * Example: SegmentExit with segment_number 7 stores "1p"["7"] = false, and "7" leaves the "1p"
     * array.
     */
    private fun updateWithTransitionsIfRequired(event: Event<P>, effects: QueryEffect) {
        segmentNumberIfTransitionEvent(event)?.let { segmentNumber ->
            fun isSegmentEntry(): Boolean = event.name == "SegmentEntry"

            val currentSegments: Map<String, Map<String, Boolean>> = effects.segments
            val updatedSegmentsMap =
                currentSegments.toMutableMap()
                    .apply {
                        val segments1p = this["1p"] ?: emptyMap()
                        this["1p"] =
                            segments1p
                                .toMutableMap()
                                .apply { this[segmentNumber.toString()] = isSegmentEntry() }
                    }
            effects.segments = updatedSegmentsMap
            effects.segmentsArray = segmentMapToArray(updatedSegmentsMap)
        }
    }

    private fun queriesToProcess(
        queriesByEvent: Map<String, List<String>>,
        internalStateMap: Map<String, QueryState>,
        externalStateMap: Map<String, CRDTState>,
        event: Event<P>,
        strategy: QueryProcessStrategy
    ) = when (strategy) {
        QueryProcessStrategy.Event -> queriesByEvent[event.name] ?: emptyList()
        // Only codes present in internalStateMap are run, which confines bootstrap replay to the
        // map passed in.
        QueryProcessStrategy.Bootstrap -> (queriesByEvent[event.name] ?: emptyList()).filter {
            internalStateMap.containsKey(
                it
            )
        }

        QueryProcessStrategy.UpdateExternalState -> externalStateMap.keys.filter {
            queryMetadataMap.containsKey(
                it
            )
        }

        // A code registered under more than one of these names appears more than once in the list.
        QueryProcessStrategy.UpdateEnvironment -> buildList {
            addAll(queriesByEvent["!UpdateLookalikeModels"] ?: emptyList())
            addAll(queriesByEvent["!UpdateSecondPartyData"] ?: emptyList())
            addAll(queriesByEvent["!UpdateThirdPartyData"] ?: emptyList())
        }
    }

    /**
     * Keeps the keys whose flag is true. Example: {"1p":{"1":true,"2":false}} becomes
     * {"1p":["1"]}, and a provider with no true flags maps to an empty list.
     */
    private fun segmentMapToArray(segmentMap: Map<String, Map<String, Boolean>>): Map<String, List<String>> {
        return segmentMap.mapValues { (_, providerData) ->
            providerData
                .asSequence()
                .filter { it.value }
                .map { it.key }
                .toList()
        }
    }

    private fun processInterpret(
        event: Event<P>,
        effects: QueryEffect,
        externalStateMap: Map<String, CRDTState>,
        queryCode: String,
        queryState: QueryState
    ): QueryState {
        val query = rawQueries[queryCode] ?: throw IllegalStateException("No query found with id: $queryCode")
        // A null lift contributes Null to the append.
        val newState = query.lift(event, effects) ?: CRDTState.Null
        val newStateInternal = munger.append(queryState.state, newState)

        val externalState = externalStateMap[queryCode]
        // External state is appended only for interpretation. The stored state at the return
        // excludes it, so each later call merges in the external state current at that time.
        val stateToAppend = externalState?.let { munger.append(newStateInternal, it) } ?: newStateInternal

        val key = queryState.checksum
        val activations = queryState.activations
        val queryResult = query.interpret(stateToAppend, effects)
        // The checksum and activations are carried over unchanged.
        return QueryState(key, newStateInternal, queryResult, activations)
    }

    private fun segmentNumberIfTransitionEvent(event: Event<P>): Int? {
        if (event.name == "SegmentEntry" || event.name == "SegmentExit") {
            // Null when segment_number is absent or asNumber yields null.
            return event.getProperty_(listOf("segment_number"))?.let(propertyType::asNumber)?.toInt()
        }

        return null
    }

    /**
     * Selects which queries process runs: those triggered by the event, bootstrap replay of the
     * given states, queries with external state, or environment-update queries.
     */
    enum class QueryProcessStrategy {
        Event,
        Bootstrap,
        UpdateExternalState,
        UpdateEnvironment
    }
}

/**
 * On duplicate keys the entry from with wins: merge({a=1,b=2}, {b=3}) gives {a=1,b=3}.
 */
internal fun <T, U> merge(map: Map<T, U>, with: Map<T, U>): Map<T, U> {
    return buildMap {
        putAll(map)
        putAll(with)
    }
}
