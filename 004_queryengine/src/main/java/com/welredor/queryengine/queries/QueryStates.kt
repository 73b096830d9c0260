package com.welredor.queryengine.queries

import com.welredor.queryengine.PJson
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic

/**
 * The state of all queries, keyed on the query id.
 */
sealed class QueryStates {
    /**
     * The query state for each query
     */
    internal abstract val queries: Map<String, QueryState>

    /**
     * The activations of each query that has any, keyed on the query id.
     */
    abstract fun tpdActivations(): Map<String, Map<String, Set<String>>>

    /**
     * The set of segments (query ids) whose segment result is true
     */
    abstract fun segments(): Set<String>

    /**
     * Serialize the query states.
     */
    abstract fun serialize(): String

    /**
     * Factories return the default implementation, so callers depend only on the sealed type.
     */
    companion object {
        /**
         * The default implementation of [QueryStates].
         *
         * @param queries the query state for each query
         */
        fun create(queries: Map<String, QueryState>): QueryStates = QueryStatesImpl(queries)

        /**
         * Deserialize a string into a [QueryStates] to be used for further processing.
         *
         * @param data The string to be deserialized.
         *
         * @return The parsed state.
         */
        @JvmStatic
        fun deserialize(data: String): QueryStates {
            // Expects a JSON object mapping each query id to its QueryState. Input that does not
            // match throws instead of yielding an empty state. A missing state field decodes as
            // CRDTState.Null.
            val queries: Map<String, QueryState> = PJson.json.decodeFromString(data)

            return QueryStatesImpl(
                queries,
            )
        }
    }
}
