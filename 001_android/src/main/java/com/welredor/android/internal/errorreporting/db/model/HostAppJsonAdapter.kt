/*
 * Moshi adapter that reads and writes HostApp as a JSON object with "name" and "version" keys.
 * Reading matches each key against the prebuilt options, skips unknown keys, and leaves missing
 * keys null. Writing always emits both keys, and null values pass through the nullable string
 * adapter.
 */
package com.welredor.android.internal.errorreporting.db.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import kotlin.collections.emptySet

@Suppress("DEPRECATION")
class HostAppJsonAdapter(moshi: Moshi) : JsonAdapter<HostApp>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "version")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "name"
    )

    override fun toString(): String {
        return buildString(29) {
            append("GeneratedJsonAdapter(").append("HostApp").append(')')
        }
    }

    /**
     * Example: {"version":"2.1","extra":1} yields HostApp(name=null, version="2.1"). "extra" is
     * not in options, so selectName returns -1 and both its name and value are skipped.
     */
    override fun fromJson(reader: JsonReader): HostApp {
        var name: String? = null
        var version: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The indexes follow the order of the names in options: 0 is name and 1 is version.
            when (reader.selectName(options)) {
                0 -> name = nullableStringAdapter.fromJson(reader)
                1 -> version = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return HostApp(
            name = name,
            version = version
        )
    }

    override fun toJson(writer: JsonWriter, value_: HostApp?) {
        // A null HostApp is rejected rather than written as JSON null, so nullable callers must
        // wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("version")
        nullableStringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
