/*
 * Converts between JSON objects and WatsonLC by reading the "label" and "score" members in any
 * order and writing them back as a two-member object. The Options table turns each name into an
 * index, and that index picks the nullable sub-adapter from the shared Moshi that parses the
 * value.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonLCJsonAdapter(
  moshi: Moshi
) : JsonAdapter<WatsonLC>() {
  /**
   * The order sets the selectName result: "label" is 0 and "score" is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "label", "score")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "label")

  /**
   * The boxed Double type lets a JSON null come back as null.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "score")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("WatsonLC").append(')') }

  override fun fromJson(reader: JsonReader): WatsonLC {
    var label: String? = null
    var score: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For example, {"label":"a","score":0.5,"x":1} gives label "a" and score 0.5, while "x" gets
      // -1 and is skipped; absent names stay null.
      when (reader.selectName(options)) {
        0 -> label = nullableStringAdapter.fromJson(reader)
        1 -> score = nullableDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return WatsonLC(
        label = label,
        score = score
    )
  }

  override fun toJson(writer: JsonWriter, value_: WatsonLC?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    nullableStringAdapter.toJson(writer, value_.label)
    writer.name("score")
    nullableDoubleAdapter.toJson(writer, value_.score)
    writer.endObject()
  }
}
