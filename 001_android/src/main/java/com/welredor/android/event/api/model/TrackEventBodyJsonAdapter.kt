/*
 * Converts a TrackEventBody to and from a JSON object with snake_case keys such as user_id and
 * session_id. Each field type has its own delegate adapter, fetched from the Moshi instance once
 * at construction. fromJson reads keys in any order into local nullable variables and builds the
 * body only after the whole object is consumed. An explicit null for a required field fails as
 * soon as it is read, but an absent one fails only at the end. toJson writes all eight keys in one
 * fixed order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Date

/**
 * A `JsonAdapter` for [TrackEventBody].
 */
class TrackEventBodyJsonAdapter(moshi: Moshi) : JsonAdapter<TrackEventBody>() {
    /**
     * selectName returns the index of the matched name in this list, so the when branches in
     * fromJson depend on this order; for example "time" is index 2. Inserting or reordering a name
     * means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "name", "time",
        "session_id", "view_id", "segments", "cohorts", "properties")
    /**
     * One String adapter serves user_id, name and session_id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userId")
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "time")
    /**
     * Same String type as stringAdapter but kept nullable, so view_id can hold a JSON null without
     * throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "viewId")
    /**
     * Int::class.javaObjectType makes the element type the boxed java.lang.Integer, which is what
     * a generic List element must be.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "segments")
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "cohorts")
    /**
     * With values typed as Any, Moshi decodes nested JSON into plain maps, lists, strings,
     * doubles, booleans or nulls, so a number such as 3 comes back as 3.0.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "properties")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("TrackEventBody").append(')') }

    /**
     * A duplicate key overwrites the earlier value, so the last one wins.
     */
    override fun fromJson(reader: JsonReader): TrackEventBody {
        var userId: String? = null
        var name: String? = null
        var time: Date? = null
        var sessionId: String? = null
        var viewId: String? = null
        var segments: List<Int>? = null
        var cohorts: List<String>? = null
        var properties: Map<String, Any?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("userId", "user_id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("name", "name", reader)
                2 -> time = dateAdapter.fromJson(reader) ?:
                        throw unexpectedNull("time", "time", reader)
                3 -> sessionId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("sessionId", "session_id", reader)
                // No null check here: an explicit null and an absent view_id both leave viewId
                // null.
                4 -> viewId = nullableStringAdapter.fromJson(reader)
                5 -> segments = listOfIntAdapter.fromJson(reader) ?:
                        throw unexpectedNull("segments", "segments", reader)
                6 -> cohorts = listOfStringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("cohorts", "cohorts", reader)
                // properties behaves like view_id: it may be null or missing.
                7 -> properties = nullableMapOfStringAnyAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The required-field checks below run only after the closing brace is read, so a missing
        // key is reported once the whole object is consumed.
        reader.endObject()
        return TrackEventBody(
                userId = userId ?:
                        throw missingProperty("userId", "user_id", reader),
                name = name ?: throw missingProperty("name", "name", reader),
                time = time ?: throw missingProperty("time", "time", reader),
                sessionId = sessionId ?: throw missingProperty("sessionId", "session_id", reader),
                viewId = viewId,
                segments = segments ?: throw missingProperty("segments", "segments", reader),
                cohorts = cohorts ?: throw missingProperty("cohorts", "cohorts", reader),
                properties = properties
        )
    }

    /**
     * A null value is rejected instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: TrackEventBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("time")
        dateAdapter.toJson(writer, value.time)
        writer.name("session_id")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("view_id")
        nullableStringAdapter.toJson(writer, value.viewId)
        writer.name("segments")
        listOfIntAdapter.toJson(writer, value.segments)
        writer.name("cohorts")
        listOfStringAdapter.toJson(writer, value.cohorts)
        writer.name("properties")
        nullableMapOfStringAnyAdapter.toJson(writer, value.properties)
        writer.endObject()
    }
}
