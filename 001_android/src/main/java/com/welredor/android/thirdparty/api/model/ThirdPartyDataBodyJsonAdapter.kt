/*
 * Moshi adapter that converts ThirdPartyDataBody to and from a JSON object with one user_id field.
 * The map itself is read and written by a string-to-string map adapter taken from the Moshi
 * instance.
 */
package com.welredor.android.thirdparty.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ThirdPartyDataBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ThirdPartyDataBody>() {
  /**
   * Index 0 matches user_id, and selectName returns -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "userId")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ThirdPartyDataBody").append(')') }

  override fun fromJson(reader: JsonReader): ThirdPartyDataBody {
    var userId: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, and if user_id appears twice, the later value
        // wins.
        0 -> userId = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object without user_id throws missingProperty, so the field is required even though
    // unknown keys are skipped.
    return ThirdPartyDataBody(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ThirdPartyDataBody?) {
    if (value_ == null) {
      // A null value is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    mapOfStringStringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
