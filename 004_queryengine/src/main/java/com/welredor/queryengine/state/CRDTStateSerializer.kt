/*
 * Encodes a CRDTState as a JSON element built by Serialize.toJson, and decodes by reading a JSON
 * element and passing it to Parse.fromJsonElementOrThrow. Because it goes through JsonElement, it
 * needs a JSON format.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

object CRDTStateSerializer : KSerializer<CRDTState> {
    override val descriptor: SerialDescriptor = SerialDescriptor("CRDTState", JsonElement.serializer().descriptor)

    override fun deserialize(decoder: Decoder) =
        Parse.fromJsonElementOrThrow(decoder.decodeSerializableValue(JsonElement.serializer()))

    override fun serialize(encoder: Encoder, value: CRDTState) =
        encoder.encodeSerializableValue(JsonElement.serializer(), Serialize.toJson(value))
}
