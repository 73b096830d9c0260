/*
 * Converts between JSON and WatsonInformation, which has six optional sections: three lists of
 * WatsonTR, one list of WatsonLC, an emotion block and a sentiment block. The constructor obtains
 * one Moshi adapter per distinct value type. fromJson sends each recognised name to the matching
 * adapter by its index in the options list. Unknown names are skipped, absent ones stay null, and
 * toJson emits all six names in declaration order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class WatsonInformationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WatsonInformation>() {
    /**
     * The index of each name here must line up with branches 0 to 5 in fromJson, so inserting a
     * name in the middle shifts every later index and the branches with it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("entities", "keywords",
            "concepts", "taxonomy", "emotion", "sentiment")

    /**
     * Shared by entities, keywords and concepts, since all three are lists of WatsonTR; "entities"
     * is only the field name given to Moshi.
     */
    private val nullableListOfWatsonTRAdapter: JsonAdapter<List<WatsonTR>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WatsonTR::class.java),
            emptySet(), "entities")

    private val nullableListOfWatsonLCAdapter: JsonAdapter<List<WatsonLC>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WatsonLC::class.java),
            emptySet(), "taxonomy")

    private val nullableWatsonEmotionAdapter: JsonAdapter<WatsonEmotion?> =
        moshi.adapter(WatsonEmotion::class.java, emptySet(), "emotion")

    private val nullableWatsonSentimentAdapter: JsonAdapter<WatsonSentiment?> =
        moshi.adapter(WatsonSentiment::class.java, emptySet(), "sentiment")

    /**
     * 39 is 21 prefix characters plus 17 for "WatsonInformation" plus 1 closing parenthesis.
     */
    override fun toString(): String = buildString(capacity = 39) {
        append("GeneratedJsonAdapter(").append("WatsonInformation").append(')')
    }

    override fun fromJson(reader: JsonReader): WatsonInformation {
        var entities: List<WatsonTR>? = null
        var keywords: List<WatsonTR>? = null
        var concepts: List<WatsonTR>? = null
        var taxonomy: List<WatsonLC>? = null
        var emotion: WatsonEmotion? = null
        var sentiment: WatsonSentiment? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"taxonomy":[],"score":5}, selectName returns 3 and then -1. Taxonomy becomes an
            // empty list, "score" is skipped with its value, and the other five sections stay
            // null.
            when (reader.selectName(options)) {
                0 -> entities = nullableListOfWatsonTRAdapter.fromJson(reader)
                1 -> keywords = nullableListOfWatsonTRAdapter.fromJson(reader)
                2 -> concepts = nullableListOfWatsonTRAdapter.fromJson(reader)
                3 -> taxonomy = nullableListOfWatsonLCAdapter.fromJson(reader)
                4 -> emotion = nullableWatsonEmotionAdapter.fromJson(reader)
                5 -> sentiment = nullableWatsonSentimentAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The object is built only after endObject succeeds, so input with a malformed closing
        // fails before any WatsonInformation is returned.
        return WatsonInformation(
            entities = entities,
            keywords = keywords,
            concepts = concepts,
            taxonomy = taxonomy,
            emotion = emotion,
            sentiment = sentiment
        )
    }

    override fun toJson(writer: JsonWriter, value_: WatsonInformation?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("entities")
        nullableListOfWatsonTRAdapter.toJson(writer, value_.entities)
        writer.name("keywords")
        nullableListOfWatsonTRAdapter.toJson(writer, value_.keywords)
        writer.name("concepts")
        nullableListOfWatsonTRAdapter.toJson(writer, value_.concepts)
        writer.name("taxonomy")
        nullableListOfWatsonLCAdapter.toJson(writer, value_.taxonomy)
        writer.name("emotion")
        nullableWatsonEmotionAdapter.toJson(writer, value_.emotion)
        writer.name("sentiment")
        nullableWatsonSentimentAdapter.toJson(writer, value_.sentiment)
        writer.endObject()
    }
}
