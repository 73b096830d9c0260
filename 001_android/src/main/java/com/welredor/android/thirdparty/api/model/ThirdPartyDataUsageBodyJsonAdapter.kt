/*
 * Moshi adapter that converts ThirdPartyDataUsageBody to and from a JSON object keyed user_id,
 * time and tpd_segments. Each value goes through a sub-adapter obtained from the Moshi instance
 * when the adapter is built, so the time format is whatever that Moshi supplies for Date.
 */
package com.welredor.android.thirdparty.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.util.Date

internal class ThirdPartyDataUsageBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ThirdPartyDataUsageBody>() {
  /**
   * Indices 0, 1 and 2 match the when branches below, and any other key gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "time", "tpd_segments")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "userId")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java, emptySet(), "time")

  /**
   * The nested parameterized type describes Map<String, Map<String, List<String>>>, so Moshi
   * supplies map and list adapters for each level.
   */
  private val mapOfStringMapOfStringListOfStringAdapter: JsonAdapter<Map<String, Map<String, List<String>>>> =
      moshi.adapter<Map<String, Map<String, List<String>>>>(Types.newParameterizedType(Map::class.java,
      String::class.java, Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(List::class.java, String::class.java))), emptySet(), "tpdSegments")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ThirdPartyDataUsageBody").append(')') }

  override fun fromJson(reader: JsonReader): ThirdPartyDataUsageBody {
    var userId: String? = null
    var time: Date? = null
    var tpdSegments: Map<String, Map<String, List<String>>>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Each field throws as soon as it holds an explicit JSON null, and a repeated key
        // overwrites the earlier value.
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
        1 -> time = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time", reader)
        2 -> tpdSegments = mapOfStringMapOfStringListOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("tpdSegments", "tpd_segments", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key is skipped together with its whole value, including nested objects.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three fields are required; a missing one throws only after the whole object has been
    // read, naming both the property and the JSON key.
    return ThirdPartyDataUsageBody(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        time = time ?: throw Util.missingProperty("time", "time", reader),
        tpdSegments = tpdSegments ?: throw Util.missingProperty("tpdSegments", "tpd_segments", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ThirdPartyDataUsageBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in a fixed order, for example
    // {"user_id":"u","time":…,"tpd_segments":{"a":{"b":["c"]}}}.
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("time")
    dateAdapter.toJson(writer, value_.time)
    writer.name("tpd_segments")
    mapOfStringMapOfStringListOfStringAdapter.toJson(writer, value_.tpdSegments)
    writer.endObject()
  }
}
