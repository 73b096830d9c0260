/*
 * Converts StateResponse to and from JSON with Moshi using the keys state and state_offset.
 * fromJson reads keys in any order into nullable locals, skipping unknown ones, then constructs
 * the object. Either field being absent or an explicit JSON null raises an exception naming the
 * property and key. toJson rejects a null value and writes both keys in a fixed order.
 */
package com.welredor.android.state.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class StateResponseJsonAdapter(moshi: Moshi) : JsonAdapter<StateResponse>() {
    /**
     * Index 0 is state and index 1 is state_offset, matching the branches below; other keys give
     * -1.
     */
    private val options: Options = Options.of("state", "state_offset")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "state")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java!!, emptySet(), "stateOffset")

    override fun toString(): String {
        return (StringBuilder(35).apply {
            append("GeneratedJsonAdapter(")
            append("StateResponse")
            append(')')
        }).toString()
    }

    override fun fromJson(reader: JsonReader): StateResponse {
        var state: String? = null
        var stateOffset: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    // Skipping the value too keeps the reader aligned on the next key.
                    reader.skipValue()
                }
                // A JSON null for a known key fails here rather than at construction.
                0 -> state = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("state", "state", reader)
                1 -> stateOffset =
                    longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "stateOffset", "state_offset",
                            reader
                        )
            }
        }
        reader.endObject()
        // Checked only after endObject, so {"state":"s"} fails on the missing state_offset.
        return StateResponse(state
                ?: throw Util.missingProperty(
                    "state", "state",
                    reader
                ), stateOffset ?: throw Util.missingProperty(
            "stateOffset",
            "state_offset", reader
        ))
    }

    override fun toJson(writer: JsonWriter, value: StateResponse?) {
        // Nullable output needs the adapter wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("state")
        stringAdapter.toJson(writer, value!!.state)
        writer.name("state_offset")
        longAdapter.toJson(writer, value.stateOffset)
        writer.endObject()
    }
}
