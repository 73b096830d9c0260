/*
 * Maps a JSON object with an optional "document" member to WatsonSentiment and back. Parsing that
 * member is handed to the WatsonLC adapter from the same Moshi, so nested values follow that
 * adapter's rules.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WatsonSentimentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<WatsonSentiment>() {
  private val options: JsonReader.Options = JsonReader.Options.of("document")

  private val nullableWatsonLCAdapter: JsonAdapter<WatsonLC?> = moshi.adapter(WatsonLC::class.java,
      emptySet(), "document")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("WatsonSentiment").append(')') }

  override fun fromJson(reader: JsonReader): WatsonSentiment {
    var document: WatsonLC? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Only index 0 exists, so any other name, including a differently cased "Document", gets -1
      // and is skipped with its value.
      when (reader.selectName(options)) {
        0 -> document = nullableWatsonLCAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "document" leaves the field null.
    return WatsonSentiment(
        document = document
    )
  }

  override fun toJson(writer: JsonWriter, value_: WatsonSentiment?) {
    // A top-level null is rejected here, so callers must wrap the adapter with nullSafe() to write
    // one.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("document")
    nullableWatsonLCAdapter.toJson(writer, value_.document)
    writer.endObject()
  }
}
