/*
 * Maps five emotion scores between a JSON object and WatsonEmotion.Emotion, reading each one as a
 * nullable Double. fromJson starts every score at null and fills those whose names appear, in any
 * input order. toJson writes all five names in a fixed order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonEmotion_EmotionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WatsonEmotion.Emotion>() {
    /**
     * The position of each name here is the index selectName returns, and it must match the
     * numbered branches in fromJson, from anger at 0 to sadness at 4.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("anger", "disgust", "fear", "joy", "sadness")

    /**
     * This one adapter serves all five scores, even though only "anger" is passed as its field
     * name.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "anger")

    override fun toString(): String = buildString(capacity = 43) {
        append("GeneratedJsonAdapter(").append("WatsonEmotion.Emotion").append(')')
    }

    override fun fromJson(reader: JsonReader): WatsonEmotion.Emotion {
        var anger: Double? = null
        var disgust: Double? = null
        var fear: Double? = null
        var joy: Double? = null
        var sadness: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"joy":0.8,"mood":"x"}, joy becomes 0.8, "mood" falls to the -1 branch and is
            // skipped, and the other four scores stay null.
            when (reader.selectName(options)) {
                0 -> anger = nullableDoubleAdapter.fromJson(reader)
                1 -> disgust = nullableDoubleAdapter.fromJson(reader)
                2 -> fear = nullableDoubleAdapter.fromJson(reader)
                3 -> joy = nullableDoubleAdapter.fromJson(reader)
                4 -> sadness = nullableDoubleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WatsonEmotion.Emotion(
            anger = anger,
            disgust = disgust,
            fear = fear,
            joy = joy,
            sadness = sadness
        )
    }

    override fun toJson(writer: JsonWriter, value_: WatsonEmotion.Emotion?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Output order is anger, disgust, fear, joy, sadness, whatever order the input used.
        writer.name("anger")
        nullableDoubleAdapter.toJson(writer, value_.anger)
        writer.name("disgust")
        nullableDoubleAdapter.toJson(writer, value_.disgust)
        writer.name("fear")
        nullableDoubleAdapter.toJson(writer, value_.fear)
        writer.name("joy")
        nullableDoubleAdapter.toJson(writer, value_.joy)
        writer.name("sadness")
        nullableDoubleAdapter.toJson(writer, value_.sadness)
        writer.endObject()
    }
}
