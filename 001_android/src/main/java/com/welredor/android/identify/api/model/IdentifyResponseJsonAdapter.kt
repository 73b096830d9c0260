/*
 * Reads and writes an IdentifyResponse as a JSON object whose only known key is user_id, passing
 * the string value to an adapter obtained from Moshi. Unknown keys are skipped, and a null or
 * absent user_id fails decoding.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class IdentifyResponseJsonAdapter(moshi: Moshi) : JsonAdapter<IdentifyResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("IdentifyResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): IdentifyResponse {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, so 0 means user_id and -1 means any
            // other key, whose name and value are both skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> userId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("userId", "user_id", reader)
            }
        }
        reader.endObject()
        // If user_id never appeared, userId is still null here, and decoding throws a
        // missing-property error instead of building the object.
        return IdentifyResponse(userId
                ?: throw Util.missingProperty("userId", "user_id", reader))
    }

    override fun toJson(writer: JsonWriter, value_: IdentifyResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.endObject()
    }
}
