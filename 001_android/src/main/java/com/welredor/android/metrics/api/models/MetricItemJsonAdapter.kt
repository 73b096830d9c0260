/*
 * Converts MetricItem to and from a JSON object with the keys name, value, labels and time, using
 * one adapter per field fetched from the Moshi instance at construction. Reading accepts the
 * fields in any order, rejects JSON null for the three required ones, and records in a bit mask
 * whether time appeared. That mask decides between the plain constructor and a cached
 * default-argument constructor.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type
import java.util.Date

class MetricItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MetricItem>() {

    /**
     * The index order here drives fromJson's when branches: 0 is name, 1 is value, 2 is labels and
     * 3 is time.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "value", "labels", "time")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "value")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "labels")

    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(), "time")

    /**
     * Filled with the default-argument constructor on first use; volatile so other threads see the
     * cached value, and a race only repeats the lookup of the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<MetricItem>? = null

    override fun toString(): String {
        val builder = StringBuilder(32)
        builder.append("GeneratedJsonAdapter(").append("MetricItem").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): MetricItem {
        var name: String? = null
        var value: Double? = null
        var labels: Map<String, Any>? = null
        var time: Date? = null

        // All bits start set, meaning every defaulted parameter is absent; only bit 3 (value 8),
        // which is the fourth parameter time, is ever cleared.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name: skip it and its value.
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key overwrites the earlier value; an explicit JSON null is rejected
                // here, while a missing key is reported after the loop.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> value = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
                2 -> labels = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("labels", "labels", reader)
                3 -> {
                    // Clear the bit of the defaulted time parameter: it was present in the JSON.
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                    time = nullableDateAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // This matches only when time was seen: -1 and 0xFFFFFFF7 gives -9, so a payload with
        // time, even null, takes the direct call, and one without time keeps -1.
        if (mask0 == 0xFFFFFFF7.toInt()) {
            return MetricItem(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                value = value ?: throw Util.missingProperty("value__", "value", reader),
                labels = labels ?: throw Util.missingProperty("labels", "labels", reader),
                time = time
            )
        } else {
            // With bit 3 still set, Kotlin's default-argument constructor applies the declared
            // default null for time; the trailing null fills its marker parameter.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<MetricItem> = this.constructorRef ?: MetricItem::class.java.getDeclaredConstructor(String::class.java, Double::class.javaPrimitiveType, Map::class.java, Date::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            return localConstructor.newInstance(
                name ?: throw Util.missingProperty("name", "name", reader),
                value ?: throw Util.missingProperty("value__", "value", reader),
                labels ?: throw Util.missingProperty("labels", "labels", reader),
                time,
                mask0,
                // Default constructor marker.
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MetricItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // The keys go out in declaration order; whether a null time is kept follows the writer's
        // null-serialization setting.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("value")
        doubleAdapter.toJson(writer, value_.value)
        writer.name("labels")
        mapOfStringAnyAdapter.toJson(writer, value_.labels)
        writer.name("time")
        nullableDateAdapter.toJson(writer, value_.time)
        writer.endObject()
    }
}
