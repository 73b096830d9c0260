/*
 * Converts Reaction to and from JSON with Moshi. fromJson walks the object's keys, hands the
 * segments array to a nested list adapter and builds Reaction only after the object is closed.
 * toJson writes the single segments key. Both directions use the same list-of-Int adapter, which
 * is taken from the Moshi instance in the constructor.
 */
package com.welredor.android.config.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ReactionJsonAdapter(moshi: Moshi) : JsonAdapter<Reaction>() {
    /**
     * Index 0 here is the segments key, and selectName returns -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("segments")

    private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            Int::class.javaObjectType), emptySet(), "segments")

    override fun toString(): String {
        val builder = StringBuilder(30)
        builder.append("GeneratedJsonAdapter(").append("Reaction").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): Reaction {
        var segments: List<Int>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> segments = listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segments",
                        "segments", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing segments key throws here, after the whole object has been read, while an
        // explicit null has already thrown inside the loop.
        return Reaction(
                segments = segments ?: throw Util.missingProperty("segments", "segments", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Reaction?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("segments")
        listOfIntAdapter.toJson(writer, value_.segments)
        writer.endObject()
    }
}
