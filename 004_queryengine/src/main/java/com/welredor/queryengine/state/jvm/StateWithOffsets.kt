/*
 * Pairs a CRDTState with an optional list of offset strings and converts the pair to and from JSON
 * under the short keys s and cm.
 */
package com.welredor.queryengine.state.jvm

import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.CRDTStateSerializer
import java.io.InputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Encapsulates some state, alongside optional offsets.
 */
@Serializable
public data class StateWithOffsets(
    @SerialName("s")
    @Serializable(with = CRDTStateSerializer::class)
    val state: CRDTState,
    @SerialName("cm")
    val offsets: List<String>? = null
) {
    /**
     * A null offsets list is left out of the output because the default Json does not encode
     * default values.
     */
    public fun serialize(): String = Json.encodeToString(this)

    public companion object {
        @JvmStatic
        public fun fromInputStream(input: InputStream): StateWithOffsets =
            Json.decodeFromStream(input)

        // A missing cm key decodes to null offsets, and any unknown key makes decoding fail under
        // the default Json.
        @JvmStatic
        public fun fromString(input: String): StateWithOffsets =
            Json.decodeFromString(input)
    }
}
