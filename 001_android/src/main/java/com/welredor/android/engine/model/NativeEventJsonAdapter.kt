/*
 * Converts NativeEvent to and from JSON through Moshi, using snake_case keys for the session and
 * view ids. fromJson reads the object in one pass into nullable locals and builds the event after
 * endObject: name, properties and time are required and non-null, while session_id and view_id may
 * be absent or null. toJson writes all five keys in a fixed order.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED_CAST")
class NativeEventJsonAdapter(moshi: Moshi) :
    JsonAdapter<NativeEvent>() {
    /**
     * Indices 0 to 4 returned by selectName follow this order and drive the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "properties",
        "time",
        "session_id",
        "view_id"
    )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Values are typed as Any, so Moshi's generic reader gives nested objects as maps, arrays as
     * lists and numbers as Double.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        ),
        emptySet(),
        "properties"
    )
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "time")
    /**
     * Shared by session_id and view_id; unlike the required fields, a null from it is stored as
     * is.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sessionId"
    )

    override fun toString(): String {
        return "GeneratedJsonAdapter(NativeEvent)"
    }

    override fun fromJson(reader: JsonReader): NativeEvent {
        var name: String? = null
        var properties: Map<String, Any?>? = null
        var time: Long? = null
        var sessionId: String? = null
        var viewId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value; a null for a required field throws
                // at once.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name", "name", reader
                )
                1 -> properties = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "properties", "properties", reader
                )
                2 -> time = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "time", "time", reader
                )
                3 -> sessionId = nullableStringAdapter.fromJson(reader)
                4 -> viewId = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required keys never seen throw missingProperty here; absent ids simply stay null.
        return NativeEvent(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            properties = properties ?: throw Util.missingProperty(
                "properties", "properties", reader
            ),
            time = time ?: throw Util.missingProperty("time", "time", reader),
            sessionId = sessionId,
            viewId = viewId
        )
    }

    override fun toJson(writer: JsonWriter, value_: NativeEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("properties")
        mapOfStringAnyAdapter.toJson(writer, value_.properties)
        writer.name("time")
        longAdapter.toJson(writer, value_.time)
        // A null id is handed to the writer, which decides by its serializeNulls setting whether
        // the key appears.
        writer.name("session_id")
        nullableStringAdapter.toJson(writer, value_.sessionId)
        writer.name("view_id")
        nullableStringAdapter.toJson(writer, value_.viewId)
        writer.endObject()
    }
}
