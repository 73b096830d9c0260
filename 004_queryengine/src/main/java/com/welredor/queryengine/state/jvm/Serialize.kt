package com.welredor.queryengine.state.jvm

import com.welredor.queryengine.state.CRDTState
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * Parses and writes a JSON blob describing the CRDT state of a query.
 *
 * This is precisely the Json encoding of the type `Map<String, Map<String, CRDTState>>`.
 */
public object Serialize {
    /**
     * The element type comes from the declared return type, and unknown keys throw under the
     * default Json settings.
     */
    @JvmStatic
    public fun userStateFromInputStream(input: InputStream): Map<String, Map<String, CRDTState>> =
        Json.decodeFromStream(stream = input)

    /**
     * Output can be read back by userStateFromInputStream, since both use the same default Json.
     */
    @JvmStatic
    public fun userStateToOutputStream(map: Map<String, Map<String, CRDTState>>, out: OutputStream): Unit =
        Json.encodeToStream(value = map, stream = out)
}
