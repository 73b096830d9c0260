/*
 * Holds one shared Json instance that tolerates keys no target class declares.
 */
package com.welredor.queryengine

import kotlinx.serialization.json.Json

public object PJson {
    public val json: Json = Json {
        ignoreUnknownKeys = true
    }
}
