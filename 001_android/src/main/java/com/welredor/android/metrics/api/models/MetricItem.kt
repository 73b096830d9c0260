/*
 * Holds one named numeric metric sample with labels and an optional timestamp.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class MetricItem(
    val name: String,
    val value: Double,
    val labels: Map<String, Any>,
    val time: Date? = null,
)
