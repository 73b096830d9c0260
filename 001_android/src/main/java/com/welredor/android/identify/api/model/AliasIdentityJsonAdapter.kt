/*
 * Reads and writes AliasIdentity as a JSON object with id, tag and priority. fromJson matches
 * names against a prebuilt options table and skips unknown keys. It throws when any of the three
 * is null or missing. toJson writes all three in a fixed order and rejects a null value.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AliasIdentityJsonAdapter(moshi: Moshi) : JsonAdapter<AliasIdentity>() {
    /**
     * The index order here is what the when in fromJson matches: 0 is id, 1 is tag and 2 is
     * priority.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "tag", "priority")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "priority")

    override fun toString(): String = "GeneratedJsonAdapter(AliasIdentity)"

    override fun fromJson(reader: JsonReader): AliasIdentity {
        var id: String? = null
        var tag: String? = null
        var priority: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name outside options. Both that name and its value are
            // skipped, so unknown fields are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null throws at once. A repeated key overwrites the earlier value.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> tag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tag", "tag", reader)
                2 -> priority = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priority", "priority", reader)
            }
        }
        reader.endObject()
        // Missing properties are detected only after the whole object has been read.
        return AliasIdentity(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            tag = tag ?: throw Util.missingProperty("tag", "tag", reader),
            priority = priority ?: throw Util.missingProperty("priority", "priority", reader)
        )
    }

    /**
     * Writing null throws unless the adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: AliasIdentity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("tag")
        stringAdapter.toJson(writer, value_.tag)
        writer.name("priority")
        intAdapter.toJson(writer, value_.priority)
        writer.endObject()
    }
}
