/*
 * Holds a two-level string-keyed map of CRDT states with an optional list of offsets, decoded from
 * a JSON stream.
 */
package com.welredor.queryengine.state.jvm

import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.CRDTStateSerializer
import java.io.InputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlin.jvm.JvmStatic

@Serializable
public data class UserStateWithOffsets(
  @SerialName("s")
  public val state: Map<String, Map<String, @Serializable(with = CRDTStateSerializer::class) CRDTState>>,
  @SerialName("cm")
  public val offsets: List<String>? = null,
) {
  public companion object {
    @JvmStatic
    public fun fromInputStream(input: InputStream): UserStateWithOffsets {
      // Default Json settings reject unknown keys; an absent "cm" field leaves offsets null.
      return Json.decodeFromStream<UserStateWithOffsets>(input)
    }
  }
}
