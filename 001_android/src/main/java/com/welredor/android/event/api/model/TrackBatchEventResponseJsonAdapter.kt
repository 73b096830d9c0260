/*
 * Converts TrackBatchEventResponse to and from JSON with a required integer code and a body. The
 * body's Either type goes to whatever adapter the Moshi instance supplies for Either of
 * RequestError and TrackEventResponse. Reading fails if either field is null or missing, and skips
 * unknown keys.
 */
package com.welredor.android.event.api.model

import arrow.core.Either
import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TrackBatchEventResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TrackBatchEventResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "body")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")

  /**
   * Types.newParameterizedType keeps both type arguments so Moshi can choose an adapter for this
   * exact Either, and construction fails if Moshi has none.
   */
  private val eitherOfRequestErrorTrackEventResponseAdapter: JsonAdapter<Either<RequestError, TrackEventResponse>> =
      moshi.adapter(Types.newParameterizedType(arrow.core.Either::class.java, RequestError::class.java,
      TrackEventResponse::class.java), emptySet(), "body")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("TrackBatchEventResponse").append(')') }

  override fun fromJson(reader: JsonReader): TrackBatchEventResponse {
    // These locals start as null, so after the loop they can show which keys never appeared.
    var code: Int? = null
    var body: Either<RequestError, TrackEventResponse>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present but null throws here at once, apart from the missing-key error
        // raised after endObject.
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> body =
            eitherOfRequestErrorTrackEventResponseAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"code":200}, body is still null here, so missingProperty is thrown for body.
    return TrackBatchEventResponse(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        body = body ?: throw Util.missingProperty("body", "body", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TrackBatchEventResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("body")
    eitherOfRequestErrorTrackEventResponseAdapter.toJson(writer, value_.body)
    writer.endObject()
  }
}
