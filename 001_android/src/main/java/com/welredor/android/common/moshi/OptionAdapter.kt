/*
 * Wraps another adapter so that a decoded value becomes Some, a null result becomes None, and
 * running out of input while reading becomes an empty Option. On writing, None and a null Option
 * both produce JSON null, so the two are written the same way.
 */
package com.welredor.android.common.moshi

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.toOption
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.EOFException
import java.io.IOException

internal class OptionAdapter<T : Any>(private val ofAdapter: JsonAdapter<T>) : JsonAdapter<Option<T>>() {

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Option<T> {
        return try {
            ofAdapter.fromJson(reader).toOption()
        } catch (eof: EOFException) {
            Option.empty()
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Option<T>?) {
        when (value) {
            is Some -> ofAdapter.toJson(writer, value.t)
            is None -> writer.nullValue()
            null -> writer.nullValue()
        }
    }
}
