/*
 * Represents a Pair as a two-element JSON array, first element then second, and writes JSON null
 * for a null Pair.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.IOException

internal class PairAdapter<L, R>(
    private val firstAdapter: JsonAdapter<L>,
    private val secondAdapter: JsonAdapter<R>
) : JsonAdapter<Pair<L, R>>() {

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Pair<L, R> {
        reader.beginArray()
        // Null elements are rejected, so [null, 1] fails with IllegalArgumentException.
        val first = firstAdapter.fromJson(reader) ?: throw IllegalArgumentException("first is null")
        val seconds = secondAdapter.fromJson(reader) ?: throw IllegalArgumentException("second is null")
        // Extra elements are checked before endArray, so [1, 2, 3] fails with this message instead
        // of endArray's own failure.
        if (reader.hasNext()) throw IllegalArgumentException("Json Pair contains more than 2 elements")
        reader.endArray()
        return Pair(first, seconds)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Pair<L, R>?) {
        if (value != null) {
            writer.beginArray()
            firstAdapter.toJson(writer, value.first)
            secondAdapter.toJson(writer, value.second)
            writer.endArray()
        } else {
            writer.nullValue()
        }
    }
}
