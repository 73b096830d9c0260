/*
 * Usage report holding a user id, a time, and segments keyed at two levels that end in string
 * lists, sent as user_id, time and tpd_segments.
 */
package com.welredor.android.thirdparty.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = true)
internal data class ThirdPartyDataUsageBody(
    @Json(name = "user_id")
    val userId: String,
    val time: Date,
    @Json(name = "tpd_segments")
    val tpdSegments: Map<String, Map<String, List<String>>>
)
