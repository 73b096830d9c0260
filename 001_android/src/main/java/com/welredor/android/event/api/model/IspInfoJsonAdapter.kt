/*
 * Converts IspInfo to and from a JSON object with snake_case keys, passing each field to a
 * nullable String or Int adapter that Moshi supplies once in the constructor. Reading matches each
 * key by its index in the options table and leaves any absent field null. Writing puts out all
 * four names in a fixed order.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class IspInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<IspInfo>() {
  /**
   * Index order here must match the branches in fromJson: 0 is isp and 3 is
   * autonomous_system_organization.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("isp", "organization", "autonomous_system_number",
      "autonomous_system_organization")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "isp")

  /**
   * Int::class.javaObjectType asks for the boxed Integer adapter, so a JSON null becomes null
   * instead of failing as a primitive int would.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "autonomousSystemNumber")

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("IspInfo").append(')') }

  override fun fromJson(reader: JsonReader): IspInfo {
    var isp: String? = null
    var organization: String? = null
    var autonomousSystemNumber: Int? = null
    var autonomousSystemOrganization: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a name not in options, so extra fields are skipped rather than
      // rejected, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> isp = nullableStringAdapter.fromJson(reader)
        1 -> organization = nullableStringAdapter.fromJson(reader)
        2 -> autonomousSystemNumber = nullableIntAdapter.fromJson(reader)
        3 -> autonomousSystemOrganization = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return IspInfo(
        isp = isp,
        organization = organization,
        autonomousSystemNumber = autonomousSystemNumber,
        autonomousSystemOrganization = autonomousSystemOrganization
    )
  }

  override fun toJson(writer: JsonWriter, value_: IspInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isp")
    nullableStringAdapter.toJson(writer, value_.isp)
    writer.name("organization")
    nullableStringAdapter.toJson(writer, value_.organization)
    writer.name("autonomous_system_number")
    nullableIntAdapter.toJson(writer, value_.autonomousSystemNumber)
    writer.name("autonomous_system_organization")
    nullableStringAdapter.toJson(writer, value_.autonomousSystemOrganization)
    writer.endObject()
  }
}
