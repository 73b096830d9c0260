/*
 * Converts StateBody to and from JSON with Moshi. fromJson collects each field into a nullable
 * local as keys arrive in any order, skips unknown keys, and builds the object only after the
 * closing brace. A missing field or an explicit JSON null therefore fails with an exception naming
 * both the property and the JSON key. toJson writes the four keys in a fixed order through the
 * shared string and long adapters.
 */
package com.welredor.android.state.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class StateBodyJsonAdapter(moshi: Moshi) : JsonAdapter<StateBody>() {
    /**
     * Indexes 0 to 3 here match the when branches in fromJson; selectName yields -1 for any other
     * key.
     */
    private val options: Options =
        Options.of("group_id", "event_source_id", "state", "last_seen_offset")
    /**
     * One adapter serves all three string fields.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "groupId")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java!!, emptySet(), "lastSeenOffset")

    override fun toString(): String {
        return (StringBuilder(31).apply {
            append("GeneratedJsonAdapter(")
            append("StateBody")
            append(')')
        }).toString()
    }

    override fun fromJson(reader: JsonReader): StateBody {
        var groupId: String? = null
        var eventSourceId: String? = null
        var state: String? = null
        var lastSeenOffset: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key simply overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both name and value must be consumed so the reader lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // This rejects a present but null value; an absent key is caught only when the
                // object is built.
                0 -> groupId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "groupId", "group_id", reader
                )
                1 -> eventSourceId =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "eventSourceId",
                        "event_source_id", reader
                    )
                2 -> state = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("state", "state", reader)
                3 -> lastSeenOffset =
                    longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "lastSeenOffset", "last_seen_offset",
                            reader
                        )
            }
        }
        reader.endObject()
        // Presence is checked after the whole object is read, so
        // {"group_id":"g","state":"s","last_seen_offset":5} fails on the missing event_source_id.
        return StateBody(groupId ?: throw Util.missingProperty(
            "groupId",
            "group_id", reader
        ), eventSourceId ?: throw Util.missingProperty(
            "eventSourceId", "event_source_id",
            reader
        ), state ?: throw Util.missingProperty("state", "state", reader), lastSeenOffset ?: throw Util.missingProperty(
            "lastSeenOffset", "last_seen_offset", reader
        ))
    }

    override fun toJson(writer: JsonWriter, value: StateBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in this order whatever order they were read in.
        writer.beginObject()
        writer.name("group_id")
        stringAdapter.toJson(writer, value!!.groupId)
        writer.name("event_source_id")
        stringAdapter.toJson(writer, value.eventSourceId)
        writer.name("state")
        stringAdapter.toJson(writer, value.state)
        writer.name("last_seen_offset")
        longAdapter.toJson(writer, value.lastSeenOffset)
        writer.endObject()
    }
}
