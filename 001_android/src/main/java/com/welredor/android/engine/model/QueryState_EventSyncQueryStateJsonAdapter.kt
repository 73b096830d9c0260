/*
 * Converts QueryState.EventSyncQueryState to and from a JSON object with Moshi, handing each field
 * to a child adapter that is fetched once from the Moshi instance when this adapter is built.
 * fromJson matches each key against options, stores the decoded value in a local and builds the
 * object only after the whole JSON object has been read. toJson writes the six keys back in one
 * fixed order. Every field is required, so a JSON null or a missing key ends reading with an
 * exception.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class QueryState_EventSyncQueryStateJsonAdapter(moshi: Moshi) :
    JsonAdapter<QueryState.EventSyncQueryState>() {
    /**
     * Order matters because selectName returns the index of the matched name, so "id" is 0 and
     * "activations" is 5. These indexes must match the when branches in fromJson, and reordering
     * one without the other sends values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "tags", "checksum",
            "state", "result", "activations")

    /**
     * This adapter is shared by id and checksum. The "id" argument only labels the field in
     * Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "tags")

    /**
     * This adapter is used for both state and result. Nested values come back in Moshi's untyped
     * forms, such as maps, lists, strings, doubles, booleans or null.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "state")

    private val mapOfStringListOfStringAdapter:
            JsonAdapter<Map<String, List<String>?>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(List::class.java, String::class.java)), emptySet(),
            "activations")

    /**
     * 52 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 30 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(52) {
            append("GeneratedJsonAdapter(").append("QueryState.EventSyncQueryState").append(')')
        }

    override fun fromJson(reader: JsonReader): QueryState.EventSyncQueryState {
        var id: String? = null
        var tags: List<String>? = null
        var checksum: String? = null
        var state: Map<String, Any?>? = null
        var result: Map<String, Any?>? = null
        var activations: Map<String, List<String>?>? = null
        reader.beginObject()
        // If a key appears more than once, each later value overwrites the earlier one, so the
        // last occurrence wins.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here and names the key. An absent key is only
                // detected after endObject.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "id", reader)
                1 -> tags = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tags"
                        , "tags", reader)
                2 -> checksum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "checksum", "checksum", reader)
                3 -> state = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "state", "state", reader)
                4 -> result = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "result", "result", reader)
                5 -> activations = mapOfStringListOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("activations", "activations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in constructor argument order, so the first absent field in the
        // order id, tags, checksum, state, result, activations is the one reported.
        return QueryState.EventSyncQueryState(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            tags = tags ?: throw Util.missingProperty("tags", "tags", reader),
            checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader),
            result = result ?: throw Util.missingProperty("result", "result", reader),
            activations = activations ?: throw Util.missingProperty("activations", "activations",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: QueryState.EventSyncQueryState?) {
        // To write a null value, callers must wrap this adapter with nullSafe(), which handles
        // null before this check is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("tags")
        listOfStringAdapter.toJson(writer, value_.tags)
        writer.name("checksum")
        stringAdapter.toJson(writer, value_.checksum)
        writer.name("state")
        mapOfStringAnyAdapter.toJson(writer, value_.state)
        writer.name("result")
        mapOfStringAnyAdapter.toJson(writer, value_.result)
        writer.name("activations")
        mapOfStringListOfStringAdapter.toJson(writer, value_.activations)
        writer.endObject()
    }
}
