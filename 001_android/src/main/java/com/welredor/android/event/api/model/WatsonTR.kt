/*
 * Holds a text item with its relevance; either field is null when absent from the JSON.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WatsonTR(
    val text: String?,
    val relevance: Double?
)
