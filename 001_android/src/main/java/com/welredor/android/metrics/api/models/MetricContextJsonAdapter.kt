/*
 * Reads and writes MetricContext as a JSON object with environment, events_count and
 * segments_count. Reading matches each name against a fixed option table, parses into nullable
 * locals, skips unknown names and values, then requires all three once the object closes. A null
 * value or a missing key throws a Moshi data error naming both the Kotlin property and the JSON
 * key. Writing emits all three keys in the same order.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class MetricContextJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MetricContext>() {
  private val options: JsonReader.Options = JsonReader.Options.of("environment",
      "events_count",
      "segments_count")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "environment")

  /**
   * One adapter parses both counts.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "eventCount")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("MetricContext").append(')') }

  override fun fromJson(reader: JsonReader): MetricContext {
    var environment: String? = null
    var eventCount: Int? = null
    var segmentCount: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> environment = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("environment", "environment", reader)
        // Errors give the Kotlin name first and the JSON key second, for example eventCount with
        // events_count.
        1 -> eventCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventCount",
            "events_count", reader)
        2 -> segmentCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segmentCount",
            "segments_count", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in order, so an object holding only environment fails at eventCount,
    // the first missing count.
    return MetricContext(
        environment = environment ?: throw Util.missingProperty("environment", "environment",
            reader),
        eventCount = eventCount ?: throw Util.missingProperty("eventCount", "events_count", reader),
        segmentCount = segmentCount ?: throw Util.missingProperty("segmentCount", "segments_count",
            reader)
    )
  }

  /**
   * A null value is refused because this adapter is not null-safe; the message points to nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: MetricContext?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("environment")
    stringAdapter.toJson(writer, value_.environment)
    writer.name("events_count")
    intAdapter.toJson(writer, value_.eventCount)
    writer.name("segments_count")
    intAdapter.toJson(writer, value_.segmentCount)
    writer.endObject()
  }
}
