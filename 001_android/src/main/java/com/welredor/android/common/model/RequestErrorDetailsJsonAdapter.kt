/*
 * Reads and writes RequestErrorDetails as a JSON object through Moshi. Keys are matched against a
 * fixed options list, and each value is decoded by a String, Int or nullable String adapter taken
 * from the Moshi instance. The object is built only after the whole JSON object has been read.
 * Writing emits the five fields in the same fixed order.
 */
package com.welredor.android.common.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RequestErrorDetailsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RequestErrorDetails>() {
  /**
   * The index of each name here (0 to 4) selects the matching branch in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "message",
      "cause", "docs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")

  /**
   * A separate adapter, so that cause accepts JSON null while the other string fields reject it.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "cause")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("RequestErrorDetails").append(')')
    }

  override fun fromJson(reader: JsonReader): RequestErrorDetails {
    var status: String? = null
    var code: Int? = null
    var message: String? = null
    var cause: String? = null
    var docs: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not in options; that key and its value are skipped, so
      // unknown keys are ignored.
      when (reader.selectName(options)) {
        // A JSON null for a required field throws at once; a repeated key simply overwrites, so
        // its last value wins.
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        // Both an explicit null and an absent key leave cause null.
        3 -> cause = nullableStringAdapter.fromJson(reader)
        4 -> docs = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("docs", "docs",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each required field still unset after the loop throws missingProperty, naming that field.
    return RequestErrorDetails(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader),
        cause = cause,
        docs = docs ?: throw Util.missingProperty("docs", "docs", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RequestErrorDetails?) {
    // A null input is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("cause")
    nullableStringAdapter.toJson(writer, value_.cause)
    writer.name("docs")
    stringAdapter.toJson(writer, value_.docs)
    writer.endObject()
  }
}
