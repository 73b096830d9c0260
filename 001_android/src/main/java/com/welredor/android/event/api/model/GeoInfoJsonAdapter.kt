/*
 * Moshi adapter that turns GeoInfo into a JSON object and back. fromJson walks the object once,
 * matching names by index against a fixed option list into locals that start as null, so absent
 * keys become null. toJson writes all five keys in a fixed order through the single shared
 * nullable string adapter.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeoInfoJsonAdapter(moshi: Moshi) : JsonAdapter<GeoInfo>() {
    /**
     * Indexes 0 to 4 here pair with the when branches below, so postal_code at index 4 fills
     * postCode.
     */
    private val options = JsonReader.Options.of("continent", "country", "city", "province", "postal_code")
    /**
     * Shared by all five fields, although only the first field's name is passed here.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "continent")

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("GeoInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): GeoInfo {
        var continent: String? = null
        var country: String? = null
        var city: String? = null
        var province: String? = null
        var postCode: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names return -1 and are skipped along with their value, so extra keys do not
            // make parsing fail.
            when (reader.selectName(options)) {
                0 -> continent = nullableStringAdapter.fromJson(reader)
                1 -> country = nullableStringAdapter.fromJson(reader)
                2 -> city = nullableStringAdapter.fromJson(reader)
                3 -> province = nullableStringAdapter.fromJson(reader)
                4 -> postCode = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader positioned after this object for any
        // enclosing adapter.
        reader.endObject()
        return GeoInfo(
            continent = continent,
            country = country,
            city = city,
            province = province,
            postCode = postCode
        )
    }

    override fun toJson(writer: JsonWriter, value_: GeoInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("continent")
        nullableStringAdapter.toJson(writer, value_.continent)
        writer.name("country")
        nullableStringAdapter.toJson(writer, value_.country)
        writer.name("city")
        nullableStringAdapter.toJson(writer, value_.city)
        writer.name("province")
        nullableStringAdapter.toJson(writer, value_.province)
        writer.name("postal_code")
        nullableStringAdapter.toJson(writer, value_.postCode)
        writer.endObject()
    }
}
