/*
 * Reads and writes ClmSegmentationRequest as a JSON object with userId and userCohorts, handing
 * each value to an adapter obtained from Moshi. Keys are matched by index through a shared Options
 * table, and unknown keys are skipped. Both fields are required: a JSON null throws unexpectedNull
 * at once, while an absent key throws missingProperty only after the object has been read. Writing
 * a null request throws rather than emitting null.
 */
package com.welredor.android.classificationmodels.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ClmSegmentationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClmSegmentationRequest>() {
    /**
     * selectName returns 0 and 1 in this order, so the when branches in fromJson must keep
     * matching it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "userCohorts")

    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "userId"
    )

    private val nullableListOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(
        Types.newParameterizedType(MutableList::class.java, Int::class.javaObjectType),
        emptySet(),
        "userCohorts"
    )

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("ClmSegmentationRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): ClmSegmentationRequest {
        var userIdentity: String? = null
        var userCohorts: List<Int>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userIdentity = nullableStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "userId",
                    "userId",
                    reader
                )

                1 -> userCohorts = nullableListOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "userCohorts",
                    "userCohorts",
                    reader
                )

                -1 -> {
                    // Skips the unrecognised key and its value so the loop can keep reading the
                    // remaining keys.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"userId":"a"} reads without error but fails here with missingProperty for
        // userCohorts.
        return ClmSegmentationRequest(
            userId = userIdentity ?: throw Util.missingProperty("userId", "userId", reader),
            userCohorts = userCohorts ?: throw Util.missingProperty("userCohorts", "userCohorts", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ClmSegmentationRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userId")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("userCohorts")
        nullableListOfIntAdapter.toJson(writer, value_.userCohorts)
        writer.endObject()
    }
}
