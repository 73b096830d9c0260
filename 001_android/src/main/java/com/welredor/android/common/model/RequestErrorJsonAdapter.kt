/*
 * Converts RequestError to and from a JSON object with the keys request_id and error, delegating
 * the string to a String adapter and the nested object to a RequestErrorDetails adapter, both
 * taken from the Moshi instance passed in. Reading accepts the two keys in any order, skips
 * unknown keys, and builds the object only once the whole object has been consumed. Writing emits
 * both keys in a fixed order.
 */
package com.welredor.android.common.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RequestErrorJsonAdapter(moshi: Moshi) : JsonAdapter<RequestError>() {
    /**
     * The index order matters: selectName returns 0 for request_id and 1 for error, which are the
     * branch values in fromJson.
     */
    private val options =
        JsonReader.Options.of(
            "request_id",
            "error"
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "requestId")
    private val requestErrorDetailsAdapter: JsonAdapter<RequestErrorDetails> =
        moshi.adapter<RequestErrorDetails>(RequestErrorDetails::class.java, emptySet(), "error")

    override fun toString(): String {
        return buildString(34) {
            append("GeneratedJsonAdapter").append('(').append("RequestError").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): RequestError {

        var requestId: String? = null
        var error: RequestErrorDetails? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and a JSON null for either key throws
            // at once rather than leaving the field unset.
            when (reader.selectName(options)) {
                0 ->
                    requestId =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId", "request_id", reader)

                1 ->
                    error =
                        requestErrorDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("error", "error", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Absence is only checked here, after endObject, so an object lacking either key fails
        // with a missing-property error rather than during the loop.
        return RequestError(
            requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
            error = error ?: throw Util.missingProperty("error", "error", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RequestError?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value_.requestId)
        writer.name("error")
        requestErrorDetailsAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
