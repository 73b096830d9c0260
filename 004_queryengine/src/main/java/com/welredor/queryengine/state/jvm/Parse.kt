/*
 * Reads one CRDTState from a JSON stream through CRDTStateSerializer, using the default Json
 * settings.
 */
package com.welredor.queryengine.state.jvm

import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.CRDTStateSerializer
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Parses a JSON serialised [CRDTState].
 */
public object Parse {
    /**
     * JvmStatic lets Java call Parse.fromInputStream directly instead of going through INSTANCE.
     */
    @JvmStatic
    public fun fromInputStream(input: InputStream): CRDTState =
        Json.decodeFromStream(stream = input, deserializer = CRDTStateSerializer)
}
