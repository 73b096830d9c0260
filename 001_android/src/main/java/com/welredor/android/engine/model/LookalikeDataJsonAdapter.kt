/*
 * Converts LookalikeData to and from a JSON object with a single models key, delegating each list
 * element to the LookalikeModel adapter obtained from the supplied Moshi.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class LookalikeDataJsonAdapter(
        moshi: Moshi
) : JsonAdapter<LookalikeData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("models")

    private val listOfLookalikeModelAdapter: JsonAdapter<List<LookalikeModel>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, LookalikeModel::class.java),
        emptySet(), "models")

    /**
     * Capacity 35 equals the result length: 21 prefix characters, 13 for LookalikeData and 1
     * closing parenthesis.
     */
    public override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("LookalikeData").append(')')
    }

    public override fun fromJson(reader: JsonReader): LookalikeData {
        var models: List<LookalikeModel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A models value of JSON null throws at once, while a missing models key throws
                // only after endObject in the return below.
                0 -> models = listOfLookalikeModelAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("models", "models", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value leaves the reader on the next key, so
                    // extra fields in the input are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LookalikeData(
            models = models ?: throw Util.missingProperty("models", "models", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, value_: LookalikeData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("models")
        listOfLookalikeModelAdapter.toJson(writer, value_.models)
        writer.endObject()
    }
}
