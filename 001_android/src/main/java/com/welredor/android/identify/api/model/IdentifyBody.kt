/*
 * Identify request payload: the user id under JSON key user_id, plus its aliases.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class IdentifyBody(
    @Json(name = "user_id")
    val userId: String,
    val aliases: List<AliasIdentity>
)
