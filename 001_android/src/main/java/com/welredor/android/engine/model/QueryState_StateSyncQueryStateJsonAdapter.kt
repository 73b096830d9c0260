/*
 * Converts QueryState.StateSyncQueryState to and from a JSON object through Moshi child adapters
 * that are built once in the constructor. Reading collects checksum, state, result and activations
 * into locals and creates the object after endObject. Writing emits those four keys in a fixed
 * order. Unlike the other fields, state may be null or absent.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class QueryState_StateSyncQueryStateJsonAdapter(moshi: Moshi) :
    JsonAdapter<QueryState.StateSyncQueryState>() {
    /**
     * The index order must match the when branches in fromJson, from "checksum" at 0 through
     * "activations" at 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("checksum", "state", "result",
            "activations")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "checksum")

    /**
     * Accepts any JSON value, including null, and decodes objects, arrays, numbers and other
     * values into Moshi's untyped forms.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java,
            emptySet(), "state")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "result")

    private val mapOfStringListOfStringAdapter:
            JsonAdapter<Map<String, List<String>?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(List::class.java, String::class.java)), emptySet(),
            "activations")

    /**
     * The same 52-character sizing applies here: 21 for the prefix, 30 for
     * "QueryState.StateSyncQueryState" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(52) {
            append("GeneratedJsonAdapter(").append("QueryState.StateSyncQueryState").append(')')
        }

    override fun fromJson(reader: JsonReader): QueryState.StateSyncQueryState {
        var checksum: String? = null
        var state: Any? = null
        var result: Map<String, Any?>? = null
        var activations: Map<String, List<String>?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> checksum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "checksum", "checksum", reader)
                // There is no null check here. An explicit null and a missing key both leave state
                // as null, so the constructed object cannot tell them apart.
                1 -> state = nullableAnyAdapter.fromJson(reader)
                2 -> result = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "result", "result", reader)
                // Throws when activations is a JSON null, the same as for checksum and result.
                3 -> activations = mapOfStringListOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("activations", "activations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only checksum, result and activations are checked for absence. state is passed through
        // exactly as it was read.
        return QueryState.StateSyncQueryState(
            checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
            state = state,
            result = result ?: throw Util.missingProperty("result", "result", reader),
            activations = activations ?: throw Util.missingProperty("activations", "activations",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: QueryState.StateSyncQueryState?) {
        // Callers that need to write a null value must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("checksum")
        stringAdapter.toJson(writer, value_.checksum)
        writer.name("state")
        nullableAnyAdapter.toJson(writer, value_.state)
        writer.name("result")
        mapOfStringAnyAdapter.toJson(writer, value_.result)
        writer.name("activations")
        mapOfStringListOfStringAdapter.toJson(writer, value_.activations)
        writer.endObject()
    }
}
