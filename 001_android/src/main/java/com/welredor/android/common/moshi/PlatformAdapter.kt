/*
 * Moshi adapter that writes a Platform as its nameString and reads it back with
 * Platform.fromString.
 */
package com.welredor.android.common.moshi

import com.welredor.android.context.Platform
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal object PlatformAdapter {
    @ToJson
    fun toJson(platform: Platform): String = platform.nameString

    @FromJson
    fun fromJson(platform: String): Platform = Platform.fromString(platform)
}
