/*
 * Answers lookups over a per-query state map keyed by query id: activations, ids whose result is
 * true, and a JSON encoding of the map.
 */
package com.welredor.queryengine.queries

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The default implementation of [QueryStates].
 *
 * @param queries The query state for each query.
 */
internal class QueryStatesImpl(
    override val queries: Map<String, QueryState>,
) : QueryStates() {

    /**
     * Queries with no activations are dropped rather than mapped to an empty map.
     */
    override fun tpdActivations(): Map<String, Map<String, Set<String>>> =
        queries
            .filterValues { it.activations.isNotEmpty() }
            .mapValues { (_, state) ->
                state.activations
            }

    override fun segments(): Set<String> =
        queries
            .filterValues { it.segmentResult() }
            .map { it.key }
            .toSet()

    override fun serialize(): String = Json.encodeToString(queries)
}
