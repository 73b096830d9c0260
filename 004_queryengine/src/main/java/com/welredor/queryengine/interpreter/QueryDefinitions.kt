/*
 * Holds named query function calls together with the lookup lists they share, and builds one from
 * a JSON string using PJson's configured parser. The two nullable lookups default to null when
 * absent.
 */
package com.welredor.queryengine.interpreter

import com.welredor.queryengine.PJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
data class QueryDefinitions(
    val queries: Map<String, QJson.FunctionCall>,
    val literalsLookup: List<String>,
    val eventsLookup: List<String>,
    val propertiesLookup: List<List<String>>,
    val ahoCorasickLookup: List<List<Map<String, Int>>>? = null,
    val eventSegments: Map<String, List<String>>,
    val stateSyncReplays: List<String>,
    val subexpressionsLookup: List<QJson>? = null
) {
    companion object {
        @JvmStatic
        fun deserialize(data: String): QueryDefinitions {
            val json = PJson.json
            // The serializer is looked up through the parser's own module, so any contextual
            // serializers registered there are applied.
            return json.decodeFromString(json.serializersModule.serializer<QueryDefinitions>(), data)
        }
    }
}
