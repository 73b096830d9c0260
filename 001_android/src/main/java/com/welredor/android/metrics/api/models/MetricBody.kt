/*
 * Metrics request payload: one shared context plus the list of metric items.
 */
package com.welredor.android.metrics.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MetricBody(
    val context: MetricContext,
    val items: List<MetricItem>
)
