/*
 * Replaces Moshi's adapter for type Any so that a Double holding a whole number is written as an
 * integer, while reading and every other value go to the next adapter in the chain.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

internal object ObjectAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type?, annotations: Set<Annotation>?, moshi: Moshi): JsonAdapter<*>? {
        if (type != Any::class.java) return null

        // nextAdapter skips this factory, so the delegate is the adapter Moshi would otherwise
        // use, and wrapping it does not recurse.
        val delegate = moshi.nextAdapter<Any>(this, Any::class.java, annotations.orEmpty())
        return object : JsonAdapter<Any?>() {
            override fun fromJson(reader: JsonReader): Any? = delegate.fromJson(reader)

            override fun toJson(writer: JsonWriter, value: Any?) {
                when {
                    value is Double -> {
                        // Whole numbers within the long range are written without a fractional part
                        if (value % 1 == 0.0 && value >= Long.MIN_VALUE && value < Long.MAX_VALUE) {
                            writer.value(value.toLong())
                        } else {
                            writer.value(value)
                        }
                    }
                    else -> delegate.toJson(writer, value)
                }
            }
        }
    }
}
