/*
 * Converts a TrackEventResponse to and from a JSON object with the keys id and time, both
 * required. fromJson reads the keys in any order and skips unknown ones, then builds the response
 * after the closing brace. toJson writes id and then time.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Date

/**
 * A `JsonAdapter` for [TrackEventResponse].
 */
class TrackEventResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TrackEventResponse>() {
    /**
     * The index of each name is the branch number in fromJson: id is 0 and time is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "time")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "time")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("TrackEventResponse").append(')') }

    /**
     * A present but null id or time throws unexpectedNull at once, while an absent key throws
     * missingProperty after endObject. If a key repeats, its last value wins.
     */
    override fun fromJson(reader: JsonReader): TrackEventResponse {
        var id: String? = null
        var time: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("id", "id", reader)
                1 -> time = dateAdapter.fromJson(reader) ?:
                        throw unexpectedNull("time", "time", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The elvis checks turn a still-null local into a missingProperty error, so the
        // constructor never receives null.
        return TrackEventResponse(
                id = id ?: throw missingProperty("id", "id", reader),
                time = time ?: throw missingProperty("time", "time", reader)
        )
    }

    /**
     * Rejects a null value instead of writing null.
     */
    override fun toJson(writer: JsonWriter, value: TrackEventResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("time")
        dateAdapter.toJson(writer, value.time)
        writer.endObject()
    }
}
