/*
 * Reads and writes the WatsonEmotion.Document object, whose only known key is "emotion". Its value
 * is handed to a WatsonEmotion.Emotion adapter fetched from Moshi at construction. Names outside
 * the options list are skipped together with their values, so extra keys in the input are ignored
 * rather than read.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonEmotion_DocumentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WatsonEmotion.Document>() {
    private val options: JsonReader.Options = JsonReader.Options.of("emotion")

    private val nullableEmotionAdapter: JsonAdapter<WatsonEmotion.Emotion?> =
        moshi.adapter(WatsonEmotion.Emotion::class.java, emptySet(), "emotion")

    /**
     * 44 is 21 prefix characters plus 22 for "WatsonEmotion.Document" plus 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(capacity = 44) {
        append("GeneratedJsonAdapter(").append("WatsonEmotion.Document").append(')')
    }

    override fun fromJson(reader: JsonReader): WatsonEmotion.Document {
        var emotion: WatsonEmotion.Emotion? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> emotion = nullableEmotionAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WatsonEmotion.Document(emotion)
    }

    override fun toJson(writer: JsonWriter, value_: WatsonEmotion.Document?) {
        // A null Document is rejected here, while a null emotion field inside a Document is passed
        // on to the nested adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("emotion")
        nullableEmotionAdapter.toJson(writer, value_.emotion)
        writer.endObject()
    }
}
