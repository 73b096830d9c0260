/*
 * Reads and writes IdentifyBody as JSON, with the key user_id holding userId and aliases holding
 * the list. The list goes through Moshi's List<AliasIdentity> adapter, so each element uses
 * whatever adapter Moshi has for AliasIdentity. Unknown keys are skipped. A null or missing field
 * throws an error naming both the property and the JSON key.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class IdentifyBodyJsonAdapter(moshi: Moshi) : JsonAdapter<IdentifyBody>() {
    /**
     * Position 0 is user_id and position 1 is aliases; these drive the branches of the when in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "aliases")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")
    private val listOfAliasIdentityAdapter: JsonAdapter<List<AliasIdentity>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, AliasIdentity::class.java), emptySet(), "aliases")

    override fun toString(): String = "GeneratedJsonAdapter(IdentifyBody)"

    override fun fromJson(reader: JsonReader): IdentifyBody {
        var userId: String? = null
        var aliases: List<AliasIdentity>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // Errors name the property userId and the JSON key user_id.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                1 -> aliases = listOfAliasIdentityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("aliases", "aliases", reader)
            }
        }
        reader.endObject()
        return IdentifyBody(
            userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
            aliases = aliases ?: throw Util.missingProperty("aliases", "aliases", reader)
        )
    }

    /**
     * Fields are written in a fixed order, user_id then aliases; a null body throws.
     */
    override fun toJson(writer: JsonWriter, value_: IdentifyBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("aliases")
        listOfAliasIdentityAdapter.toJson(writer, value_.aliases)
        writer.endObject()
    }
}
