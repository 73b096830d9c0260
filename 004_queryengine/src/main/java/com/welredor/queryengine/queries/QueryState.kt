package com.welredor.queryengine.queries

import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.CRDTStateSerializer
import kotlinx.serialization.Serializable

/**
 * The state created for each query.
 *
 * @param checksum the checksum of the query
 * @param state the state of the query
 * @param result the result of the query
 * @param activations the activations of the query
 */
@Serializable
data class QueryState(
    val checksum: String,
    @Serializable(with = CRDTStateSerializer::class) val state: CRDTState = CRDTState.Null,
    val result: QueryResult,
    val activations: Map<String, Set<String>>,
) {
    /**
     * The result for the query which is a boolean to represent if it was valid.
     */
    fun segmentResult(): Boolean = result.result
}
