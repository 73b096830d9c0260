/*
 * Reads and writes PersistedState as a JSON object with userId, offset and state fields. Field
 * names are matched against a prebuilt options list, and each value is handed to the Moshi adapter
 * for its type. Reading accepts unknown fields and any field order but needs all three fields to
 * be present and non-null. Writing emits the fields in a fixed order.
 */
package com.welredor.android.state

import com.welredor.android.engine.model.QueryState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class PersistedStateJsonAdapter(moshi: Moshi) : JsonAdapter<PersistedState>() {

    /**
     * The order here fixes the indices that selectName returns: userId is 0, offset is 1 and state
     * is 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "offset", "state")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "userId")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "offset")
    private val mapOfStringStateSyncQueryStateAdapter: JsonAdapter<Map<String, QueryState.StateSyncQueryState>> =
        moshi.adapter<Map<String, QueryState.StateSyncQueryState>>(
            Types.newParameterizedType(
                Map::class.java, String::class.java, QueryState.StateSyncQueryState::class.java
            ),
            emptySet(),
            "state"
        )

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PersistedState").append(')')
    }

    override fun fromJson(reader: JsonReader): PersistedState {
        var userId: String? = null
        var offset: Long? = null
        var state: Map<String, QueryState.StateSyncQueryState>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"offset":5,"extra":1,"userId":"a","state":{}} the keys select 1, -1, 0 and 2.
            // The extra name is left unconsumed by selectName, so it and its value are skipped,
            // and the result is PersistedState("a", 5, {}).
            when (reader.selectName(options)) {
                0 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("userId", "userId", reader)
                1 -> offset = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("offset", "offset", reader)
                2 -> state = mapOfStringStateSyncQueryStateAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("state", "state", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Missing fields are only checked once the whole object has been read, so a missing field
        // fails after endObject. A duplicated field keeps its last value.
        reader.endObject()
        return PersistedState(
            userId = userId ?: throw Util.missingProperty("userId", "userId", reader),
            offset = offset ?: throw Util.missingProperty("offset", "offset", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader)
        )
    }

    /**
     * Writes all three fields in declaration order. A null value throws instead of being written
     * as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: PersistedState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("offset")
        longAdapter.toJson(writer, value_.offset)
        writer.name("state")
        mapOfStringStateSyncQueryStateAdapter.toJson(writer, value_.state)
        writer.endObject()
    }
}
