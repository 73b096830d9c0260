/*
 * Reads and writes WatsonTR as a JSON object with "text" and "relevance" members. Names are
 * matched through the Options index, and each value goes to a nullable String or Double adapter
 * from the shared Moshi. The fields are combined into WatsonTR only after endObject has consumed
 * the closing brace.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonTRJsonAdapter(
  moshi: Moshi
) : JsonAdapter<WatsonTR>() {
  /**
   * The position gives the index: "text" is 0 and "relevance" is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text",
      "relevance")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "text")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "relevance")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("WatsonTR").append(')') }

  /**
   * For example, {"relevance":0.8,"text":"x","relevance":0.3} gives text "x" and relevance 0.3,
   * because a repeated name overwrites the earlier value and an absent one stays null.
   */
  override fun fromJson(reader: JsonReader): WatsonTR {
    var text: String? = null
    var relevance: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> text = nullableStringAdapter.fromJson(reader)
        1 -> relevance = nullableDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return WatsonTR(
        text = text,
        relevance = relevance
    )
  }

  override fun toJson(writer: JsonWriter, value_: WatsonTR?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both names are always written in this fixed order, whatever order they were read in.
    writer.beginObject()
    writer.name("text")
    nullableStringAdapter.toJson(writer, value_.text)
    writer.name("relevance")
    nullableDoubleAdapter.toJson(writer, value_.relevance)
    writer.endObject()
  }
}
