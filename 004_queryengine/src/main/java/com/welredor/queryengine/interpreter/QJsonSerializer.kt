/*
 * Reads query JSON into the QJson tree, in one direction only. Deserialization first decodes the
 * input as a generic JsonElement with the library's own serializer. It then walks that element
 * recursively, mapping primitives, arrays and two object shapes onto QJson variants. Any other
 * object shape is rejected with an exception. Serialization is not supported and always throws.
 */
package com.welredor.queryengine.interpreter

import com.welredor.queryengine.interpreter.QJson.FunctionCall
import com.welredor.queryengine.interpreter.QJson.FunctionRef
import com.welredor.queryengine.interpreter.QJson.QArray
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive.QBoolean
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive.QDouble
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive.QLong
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive.QNull
import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive.QString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

object QJsonSerializer : KSerializer<QJson> {
    /**
     * Used both for the descriptor and for decoding, so the format sees this type as plain JSON.
     */
    private val jsonSerializer: KSerializer<JsonElement> = serializer<JsonElement>()

    override val descriptor: SerialDescriptor =
        jsonSerializer.descriptor

    /**
     * The string check comes before the null check, so the quoted string "null" stays a QString
     * while the bare literal null becomes QNull.
     */
    private fun JsonElement.translate(): QJson = when (this) {
        is JsonPrimitive -> when {
            // For example, "42" becomes QLong(42) and "1.5" becomes QDouble(1.5). An integer
            // outside the Long range makes toLong throw NumberFormatException.
            isString -> QString(content)
            this == JsonNull -> QNull
            else ->
                when (content) {
                    "true", "false" -> QBoolean(content.toBooleanStrict())
                    // A fraction or an exponent, as in 1.5 or 1e3, makes a double.
                    else -> if (content.any { it in ".eE" }) QDouble(content.toDouble()) else QLong(content.toLong())
                }
        }
        is JsonArray -> QArray(map { it.translate() })
        is JsonObject ->
            when {
                // "r" marks a function reference, "c" with "i" a call with its arguments
                containsKey("r") -> FunctionRef(getValue("r").jsonPrimitive.content)
                // "r" is checked first, so an object that has both "r" and "c" becomes a
                // reference. A "c" without an "i" falls through to the exception.
                containsKey("c") && containsKey("i") -> FunctionCall(
                    getValue("c").jsonPrimitive.content,
                    getValue("i").jsonArray.map { it.translate() }
                )
                else -> throw IllegalArgumentException("Cannot deserialize: $this")
            }
        else -> throw IllegalArgumentException("Cannot deserialize: $this")
    }

    /**
     * The whole input is decoded before translation starts, so a shape error only surfaces after
     * parsing succeeds.
     */
    override fun deserialize(decoder: Decoder): QJson =
        decoder.decodeSerializableValue(jsonSerializer).translate()

    override fun serialize(encoder: Encoder, value: QJson) {
        // This serializer only decodes, so any attempt to encode a QJson fails here.
        throw IllegalStateException("Attempt to serialize QJson to JSON")
    }
}
