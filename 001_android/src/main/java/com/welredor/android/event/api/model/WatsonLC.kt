/*
 * Pairs a label with a score; either may be null.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WatsonLC(
    val label: String?,
    val score: Double?
)
