/*
 * Decodes JSON text into query definitions plus a string-to-string metadata map, which is read
 * from the "queries_metadata" key; decoding uses the shared PJson.json settings.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PJson
import com.welredor.queryengine.interpreter.QueryDefinitions
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class ProjectDefinition(
    val queries: QueryDefinitions,
    @SerialName("queries_metadata")
    val queriesMetadata: Map<String, String>
) {
    companion object {
        /**
         * Lets Java callers call ProjectDefinition.parse without going through Companion.
         */
        @JvmStatic
        fun parse(string: String): ProjectDefinition = PJson.json.decodeFromString(string)
    }
}
