/*
 * Reads a JSON value as Either by trying the right-side adapter first and falling back to the
 * left-side adapter, and writes whichever side is present with no wrapper. Because nothing in the
 * JSON marks the side, a value both adapters accept always becomes Right, and a written Left that
 * the right adapter can read comes back as Right.
 */
package com.welredor.android.common.moshi

import arrow.core.Either
import arrow.core.NonFatal
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.IOException

internal class EitherAdapter<L, R>(
    private val leftAdapter: JsonAdapter<L>,
    private val rightAdapter: JsonAdapter<R>
) : JsonAdapter<Either<L, R>>() {

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Either<L, R> {
        // The value is buffered as a plain tree so it can be decoded twice, once by each adapter.
        val value = reader.readJsonValue()
        // Try the right side first, fall back to the left side
        val either: Either<Throwable, R?> =
            try {
                Either.right(rightAdapter.fromJsonValue(value))
            } catch (e: Throwable) {
                // Throwables that NonFatal rejects are rethrown; only the others lead to the left
                // fallback.
                if (!NonFatal(e)) throw e
                Either.left(e)
            }
        return when (either) {
            is Either.Right ->
                Either.Right(requireNotNull(either.b) { "Right value is null" })
            is Either.Left -> {
                val left: Either<Throwable, L?> =
                    try {
                        Either.right(leftAdapter.fromJsonValue(value))
                    } catch (e: Throwable) {
                        if (!NonFatal(e)) throw e
                        Either.left(e)
                    }
                when (left) {
                    is Either.Right -> Either.Left(requireNotNull(left.b) { "Left value is null" })
                    is Either.Left -> throw IllegalArgumentException(
                        """
                            |Unable to parse either: 
                            |Right - ${either.a.localizedMessage}, 
                            |Left - ${left.a.localizedMessage}
                            """.trimMargin()
                    )
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Either<L, R>?) {
        when (value) {
            is Either.Right -> rightAdapter.toJson(writer, value.b)
            is Either.Left -> leftAdapter.toJson(writer, value.a)
            null -> writer.nullValue()
        }
    }
}
