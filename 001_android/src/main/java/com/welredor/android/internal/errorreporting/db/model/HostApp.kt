/*
 * Optional name and version of the host app, serialized to JSON by Moshi.
 */
package com.welredor.android.internal.errorreporting.db.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HostApp(
    val name: String?,
    val version: String?
)
