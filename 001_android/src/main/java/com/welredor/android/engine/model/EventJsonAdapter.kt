/*
 * Converts Event to and from a JSON object, taking string and map delegate adapters from the
 * supplied Moshi. fromJson gathers each known key into a local and skips unknown keys, then builds
 * the Event, failing if name, properties or time is absent; toJson writes all five keys in a fixed
 * order.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class EventJsonAdapter(
        moshi: Moshi
) : JsonAdapter<Event>() {
    /**
     * Option indices follow this order, so selectName returning 0 to 4 picks the branch of the
     * same number in fromJson; reordering these keys requires renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name",
        "properties",
        "time",
        "session_id",
        "view_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
        Any::class.java), emptySet(), "properties")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "sessionId")

    /**
     * Capacity 27 is the exact length of the result: 21 characters of prefix, 5 for Event and 1
     * for the closing parenthesis.
     */
    public override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Event").append(')')
    }

    public override fun fromJson(reader: JsonReader): Event {
        var name: String? = null
        var properties: Map<String, Any>? = null
        var time: String? = null
        var sessionId: String? = null
        var viewId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                    "name", reader)

                // Values inside properties go through Moshi's Any adapter, so JSON numbers come
                // back as Double.
                1 -> properties = mapOfStringAnyAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("properties", "properties", reader)

                2 -> time = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time",
                    "time", reader)

                // An explicit null and an absent key both leave sessionId null.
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
        // Required keys are checked only after the object ends, so key order in the input does not
        // matter; a repeated key keeps its last value.
        return Event(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            properties = properties ?: throw Util.missingProperty("properties", "properties",
                reader),
            time = time ?: throw Util.missingProperty("time", "time", reader),
            sessionId = sessionId,
            viewId = viewId,
        )
    }

    public override fun toJson(writer: JsonWriter, value_: Event?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("properties")
        mapOfStringAnyAdapter.toJson(writer, value_.properties)
        writer.name("time")
        stringAdapter.toJson(writer, value_.time)
        writer.name("session_id")
        nullableStringAdapter.toJson(writer, value_.sessionId)
        writer.name("view_id")
        nullableStringAdapter.toJson(writer, value_.viewId)
        writer.endObject()
    }
}
