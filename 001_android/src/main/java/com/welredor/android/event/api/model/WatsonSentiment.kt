/*
 * Holds one optional document-level WatsonLC result; Moshi serializes it through
 * WatsonSentimentJsonAdapter.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WatsonSentiment(
    val document: WatsonLC?
)
