/*
 * Reads and writes GetEventResponse as a JSON object with eight keys, using one adapter per value
 * type. userId, name and id share stringAdapter, and sessionId and viewId share
 * nullableStringAdapter. fromJson first gathers recognised keys into nullable locals, skipping
 * unknown keys and letting a repeated key overwrite the earlier one. Only after endObject does it
 * check the required properties. toJson writes all eight keys in the options order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class GetEventResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GetEventResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "session_id",
        "view_id", "name", "properties", "id", "time", "segments")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
        "userId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        setOf(), "sessionId")

    /**
     * Values typed Any go through Moshi's generic object adapter, so a JSON number inside
     * properties comes back as a Double; for example, 3 becomes 3.0.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
        Any::class.java), setOf(), "properties")

    /**
     * Moshi's built-in adapters do not cover java.util.Date, so the Moshi passed in must have a
     * Date adapter registered, or this initialiser throws.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, setOf(), "time")

    /**
     * Elements use the boxed Integer type, so a non-integral number such as 1.5 in segments makes
     * reading fail.
     */
    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
        setOf(), "segments")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("GetEventResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): GetEventResponse {
        var userId: String? = null
        var sessionId: String? = null
        var viewId: String? = null
        var name: String? = null
        var properties: Map<String, Any>? = null
        var id: String? = null
        var time: Date? = null
        var segments: List<Int>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // The String adapter returns null for a JSON null, so an explicit null in a
                // required key fails here at once. An absent key is caught only after the loop.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                    "user_id", reader)
                1 -> sessionId = nullableStringAdapter.fromJson(reader)
                2 -> viewId = nullableStringAdapter.fromJson(reader)
                3 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                    "name", reader)
                4 -> properties = nullableMapOfStringAnyAdapter.fromJson(reader)
                5 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                6 -> time = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time",
                    "time", reader)
                7 -> segments = nullableListOfIntAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Any required property still null here never appeared in the object, and raises
        // missingProperty with both its Kotlin and JSON names. The checks run in the order listed,
        // so userId is reported first.
        return GetEventResponse(
            userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
            sessionId = sessionId,
            viewId = viewId,
            name = name ?: throw Util.missingProperty("name", "name", reader),
            properties = properties,
            id = id ?: throw Util.missingProperty("id", "id", reader),
            time = time ?: throw Util.missingProperty("time", "time", reader),
            segments = segments
        )
    }

    override fun toJson(writer: JsonWriter, value: GetEventResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // With the writer's default settings, Moshi drops a name whose value is written as null,
        // so null optional properties are left out of the output.
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("session_id")
        nullableStringAdapter.toJson(writer, value.sessionId)
        writer.name("view_id")
        nullableStringAdapter.toJson(writer, value.viewId)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("properties")
        nullableMapOfStringAnyAdapter.toJson(writer, value.properties)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("time")
        dateAdapter.toJson(writer, value.time)
        writer.name("segments")
        nullableListOfIntAdapter.toJson(writer, value.segments)
        writer.endObject()
    }
}
