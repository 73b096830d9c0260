/*
 * Converts LookalikeModel to and from a JSON object with keys id, data_preference and weights
 * through Moshi. Reading collects values into nullable locals in one pass and builds the model
 * only after endObject, so all three keys are required and non-null; writing emits them in a fixed
 * order.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED_CAST")
class LookalikeModelJsonAdapter(moshi: Moshi) : JsonAdapter<LookalikeModel>() {
    /**
     * selectName returns the index of the matched key in this list, so the order here must match
     * the 0, 1 and 2 branches in fromJson.
     */
    private val options = JsonReader.Options.of("id", "data_preference", "weights")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * The boxed Double class is used because a parameterized type argument must be a reference
     * type, so the map's values come back as boxed doubles.
     */
    private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Double::class.javaObjectType
        ),
        emptySet(),
        "weights"
    )

    override fun toString(): String {
        // The capacity 36 is exactly the length of the result: 21 characters of prefix, 14 for the
        // name and one closing parenthesis.
        return buildString(36) {
            append("GeneratedJsonAdapter(").append("LookalikeModel").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): LookalikeModel {
        var id: String? = null
        var dataPreference: String? = null
        var weights: Map<String, Double>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value; a null value throws.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id",
                    "id",
                    reader
                )
                1 -> dataPreference = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "dataPreference",
                    "data_preference",
                    reader
                )
                2 -> weights = mapOfStringDoubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "weights",
                    "weights",
                    reader
                )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null and throws here.
        return LookalikeModel(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            dataPreference = dataPreference ?: throw Util.missingProperty(
                "dataPreference",
                "data_preference",
                reader
            ),
            weights = weights ?: throw Util.missingProperty("weights", "weights", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LookalikeModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)

        writer.name("data_preference")
        stringAdapter.toJson(writer, value_.dataPreference)

        writer.name("weights")
        mapOfStringDoubleAdapter.toJson(writer, value_.weights)

        writer.endObject()
    }
}
