/*
 * Converts JSON objects to ClmSegmentationResponse and back with Moshi, and all three string-list
 * fields are required. fromJson reads the object once and matches each key to its index in
 * options. It skips unknown keys and throws on an explicit null. After the object closes, it
 * throws for any of the three keys that never appeared. toJson writes the same three keys in a
 * fixed order through one shared list adapter.
 */
package com.welredor.android.classificationmodels.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ClmSegmentationResponseJsonAdapter(moshi: Moshi) :
  JsonAdapter<ClmSegmentationResponse>() {

  /**
   * The order here sets the indices 0, 1 and 2 that fromJson switches on, so reordering these
   * names would assign values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cohorts", "gam", "xandrSsp")

  /**
   * All three fields share the List<String> type, so this single adapter serves each of them.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
    moshi.adapter(
      Types.newParameterizedType(
        List::class.java,
        String::class.java
      ), emptySet(), "cohorts"
    )

  override fun toString(): String = "GeneratedJsonAdapter(ClmSegmentationResponse)"

  override fun fromJson(reader: JsonReader): ClmSegmentationResponse {
    var nullableCohortsValue: List<String>? = null
    var gamNullableValue: List<String>? = null
    var xandrSspNullableValue: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when(reader.selectName(options)) {
        -1 -> {
          // selectName returned -1 because the key is not in options; skipping both the name and
          // its value keeps the reader positioned at the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          val cohortsNullableValue = listOfStringAdapter.fromJson(reader)
          // A present key with a JSON null value fails here, instead of being treated like an
          // absent key.
          nullableCohortsValue =
            cohortsNullableValue ?:
            throw Util.unexpectedNull("cohorts", "cohorts", reader)
        }
        1 -> {
          val gamNullableValue1 = listOfStringAdapter.fromJson(reader)
          gamNullableValue =
            gamNullableValue1 ?:
            throw Util.unexpectedNull("gam", "gam", reader)
        }
        2 -> {
          val spNullableValue = listOfStringAdapter.fromJson(reader)
          xandrSspNullableValue =
            spNullableValue ?:
            throw Util.unexpectedNull("xandrSsp", "xandrSsp", reader)
        }
      }
    }
    reader.endObject()
    // Keys are checked in order, so {"cohorts":[],"gam":[]} throws missingProperty for xandrSsp.
    return ClmSegmentationResponse(
      nullableCohortsValue ?: throw Util.missingProperty("cohorts", "cohorts", reader),
      gamNullableValue ?: throw Util.missingProperty("gam", "gam", reader),
      xandrSspNullableValue ?: throw Util.missingProperty("xandrSsp", "xandrSsp", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ClmSegmentationResponse?) {
    if (value_ == null) {
      // Null is rejected unless the adapter is wrapped with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    } else {
      writer.beginObject()
      writer.name("cohorts")
      listOfStringAdapter.toJson(writer, value_.cohorts)
      writer.name("gam")
      listOfStringAdapter.toJson(writer, value_.gam)
      writer.name("xandrSsp")
      listOfStringAdapter.toJson(writer, value_.xandrSsp)
      writer.endObject()
    }
  }
}
