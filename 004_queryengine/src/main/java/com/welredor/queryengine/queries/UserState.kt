/*
 * Holds a user's per-query states, external CRDT state and effects, plus which segment ids are
 * active for each query code and dpid. create copies activations out of QueryStates into mutable
 * sets, setSegmentActivation adds to them, and internalStateMap rebuilds QueryStates with those
 * activations merged back as read-only sets.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.state.CRDTState

typealias QueryCode = String
typealias DpId = String
typealias TpdSegmentId = String
typealias QueryExternalState = Map<String, CRDTState>

data class UserState(
    // To be package private
    internal val internalQueryStates: Map<QueryCode, QueryState>,
    val externalStateMap: Map<String, CRDTState>,
    val effects: QueryEffect,
    // To be package private
    // queryCode -> dpid -> [tpdSegmentId]
    private val tpdActivations: MutableMap<QueryCode, MutableMap<DpId, MutableSet<TpdSegmentId>>>,
) {

    // This is an API we expose to consumers.
    val internalStateMap: QueryStates
        get() = QueryStates.create(
            internalQueryStates.mapValues { (queryCode, queryState) ->
                queryState.copy(
                    activations = tpdActivations[queryCode]?.mapValues { it.value.toSet() } ?: emptyMap(),
                )
            },
        )

    // Only query codes already in internalQueryStates are recorded; a repeated segment id is
    // absorbed by the set, and the nested maps are mutated in place.
    internal fun setSegmentActivation(dpid: DpId, tpdSegmentId: TpdSegmentId, queryCode: QueryCode) {
        if (internalQueryStates[queryCode] == null) {
            // Unknown query: nothing to activate.
            return
        }
        tpdActivations
            .getOrPut(queryCode) {
                mutableMapOf()
            }
            .getOrPut(dpid) {
                mutableSetOf()
            }
            .add(tpdSegmentId)
    }

    companion object {
        @JvmStatic
        fun create(
            internalStateMap: QueryStates,
            externalStateMap: Map<String, CRDTState>,
            effects: QueryEffect,
        ): UserState {
            val queries = internalStateMap.queries
            // Each query gets fresh mutable maps and sets, so later activations leave the
            // QueryStates passed in unchanged.
            return UserState(
                internalQueryStates = queries,
                externalStateMap = externalStateMap,
                effects = effects,
                tpdActivations = queries.mapValues { (_, qState) ->
                    qState.activations
                        .mapValues { de -> de.value.toMutableSet() }
                        .toMutableMap()
                }.toMutableMap(),
            )
        }
    }
}
