/*
 * Converts GeoIspInformation to and from a JSON object keyed geo_info, isp_info and ip_hash,
 * passing each value to a Moshi adapter fetched once at construction. Reading collects the three
 * values into locals and builds the object only after the closing brace. Writing emits the same
 * keys in the same order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeoIspInformationJsonAdapter(moshi: Moshi) : JsonAdapter<GeoIspInformation>() {
    private val options: JsonReader.Options = JsonReader.Options.of("geo_info", "isp_info",
        "ip_hash")

    private val nullableGeoInfoAdapter: JsonAdapter<GeoInfo?> = moshi.adapter(GeoInfo::class.java,
        setOf(), "geoInfo")

    private val nullableIspInfoAdapter: JsonAdapter<IspInfo?> = moshi.adapter(IspInfo::class.java,
        setOf(), "ispInfo")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        setOf(), "ip_hash")

    /**
     * The capacity of 39 is the exact length of the result: 21 characters of prefix, 17 of the
     * class name and the closing parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("GeoIspInformation").append(')')
    }

    override fun fromJson(reader: JsonReader): GeoIspInformation {
        var geoInfo: GeoInfo? = null
        var ispInfo: IspInfo? = null
        var ip_hash: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the key's index in options, or -1 for any other key. For example,
            // {"geo_info":null,"extra":1,"ip_hash":"ab"} sets geoInfo to null, skips extra, sets
            // ip_hash to "ab" and leaves ispInfo null. A repeated key keeps its last value, and a
            // missing key stays null.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> geoInfo = nullableGeoInfoAdapter.fromJson(reader)
                1 -> ispInfo = nullableIspInfoAdapter.fromJson(reader)
                2 -> ip_hash = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return GeoIspInformation(geoInfo, ispInfo, ip_hash)
    }

    override fun toJson(writer: JsonWriter, value: GeoIspInformation?) {
        // A null value is rejected here rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("geo_info")
        nullableGeoInfoAdapter.toJson(writer, value.geoInfo)
        writer.name("isp_info")
        nullableIspInfoAdapter.toJson(writer, value.ispInfo)
        writer.name("ip_hash")
        nullableStringAdapter.toJson(writer, value.ip_hash)
        writer.endObject()
    }
}
