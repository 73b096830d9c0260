/*
 * Converts MetricBody to and from a JSON object keyed context and items, handing each value to a
 * Moshi adapter looked up once at construction. Reading walks the object's names into nullable
 * locals, skips unknown names with their values, and builds the body only after the object closes,
 * so a null or absent field raises a Moshi data error. Writing emits both keys in fixed order and
 * rejects a null body.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class MetricBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MetricBody>() {
  /**
   * Option order fixes the indices selectName returns: 0 for context, 1 for items, -1 for any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("context", "items")

  private val metricContextAdapter: JsonAdapter<MetricContext> =
      moshi.adapter(MetricContext::class.java, emptySet(), "context")

  private val listOfMetricItemAdapter: JsonAdapter<List<MetricItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MetricItem::class.java), emptySet(),
      "items")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("MetricBody").append(')') }

  override fun fromJson(reader: JsonReader): MetricBody {
    var context: MetricContext? = null
    var items: List<MetricItem>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> context = metricContextAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("context", "context", reader)
        1 -> items = listOfMetricItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
            "items", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run after endObject, so a body without items fails only once the whole object
    // is consumed.
    return MetricBody(
        context = context ?: throw Util.missingProperty("context", "context", reader),
        items = items ?: throw Util.missingProperty("items", "items", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: MetricBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("context")
    metricContextAdapter.toJson(writer, value_.context)
    writer.name("items")
    listOfMetricItemAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
