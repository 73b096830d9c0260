/*
 * Metrics context; the Json names map the two counts to the snake_case keys events_count and
 * segments_count.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MetricContext(
    val environment: String,
    @Json(name = "events_count") val eventCount: Int,
    @Json(name = "segments_count") val segmentCount: Int
)
