/*
 * Turns a JSON object carrying a "document" key into a WatsonEmotion and back. The nested value
 * goes to a WatsonEmotion.Document adapter that Moshi supplies once in the constructor. Reading
 * walks the object's names, keeps the "document" value and skips every other key together with its
 * value.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonEmotionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WatsonEmotion>() {
    private val options: JsonReader.Options = JsonReader.Options.of("document")

    private val nullableDocumentAdapter: JsonAdapter<WatsonEmotion.Document?> =
        moshi.adapter(WatsonEmotion.Document::class.java, emptySet(), "document")

    /**
     * Capacity 35 is the exact length of the result: 21 characters of prefix, 13 of the type name
     * and one closing parenthesis.
     */
    override fun toString(): String = buildString(capacity = 35) {
        append("GeneratedJsonAdapter(").append("WatsonEmotion").append(')')
    }

    override fun fromJson(reader: JsonReader): WatsonEmotion {
        var document: WatsonEmotion.Document? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value, so the last one wins, and a missing
                // key leaves the value null.
                0 -> document = nullableDocumentAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WatsonEmotion(document)
    }

    override fun toJson(writer: JsonWriter, value_: WatsonEmotion?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("document")
        nullableDocumentAdapter.toJson(writer, value_.document)
        writer.endObject()
    }
}
