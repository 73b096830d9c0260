/*
 * Moshi-serialized alias entry with an id, a tag and an integer priority.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AliasIdentity(
    val id: String,
    val tag: String,
    val priority: Int
)
