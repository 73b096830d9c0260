/*
 * Moshi adapter that converts ClientInfo to and from a JSON object. Reading matches each name by
 * index against a fixed option list and fills locals that start as null, so any missing key stays
 * null. Writing always emits all six keys in the same order and passes each field, null or not,
 * through the one shared nullable string adapter.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ClientInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ClientInfo>() {
    /**
     * Indexes 0 to 5 here must line up with the when branches in fromJson, or values land in the
     * wrong fields.
     */
    private val options = JsonReader.Options.of("url", "domain", "referrer", "title", "type", "user_agent")
    /**
     * One String? adapter serves all six fields, since each one is a nullable string.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "url")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ClientInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ClientInfo {
        var url: String? = null
        var domain: String? = null
        var referrer: String? = null
        var title: String? = null
        var type: String? = null
        var userAgent: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, so a key such as "lang" is skipped
            // together with its value.
            when (reader.selectName(options)) {
                // If a key repeats, the later value overwrites the earlier one.
                0 -> url = nullableStringAdapter.fromJson(reader)
                1 -> domain = nullableStringAdapter.fromJson(reader)
                2 -> referrer = nullableStringAdapter.fromJson(reader)
                3 -> title = nullableStringAdapter.fromJson(reader)
                4 -> type = nullableStringAdapter.fromJson(reader)
                5 -> userAgent = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ClientInfo(
            url = url,
            domain = domain,
            referrer = referrer,
            title = title,
            type = type,
            userAgent = userAgent
        )
    }

    override fun toJson(writer: JsonWriter, value_: ClientInfo?) {
        // A null ClientInfo is rejected here rather than written as a JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("domain")
        nullableStringAdapter.toJson(writer, value_.domain)
        writer.name("referrer")
        nullableStringAdapter.toJson(writer, value_.referrer)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("user_agent")
        nullableStringAdapter.toJson(writer, value_.userAgent)
        writer.endObject()
    }
}
