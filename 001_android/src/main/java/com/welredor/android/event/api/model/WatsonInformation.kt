/*
 * Holds six result sections, each nullable, so a section absent from the parsed JSON stays null.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WatsonInformation(
    val entities: List<WatsonTR>?,
    val keywords: List<WatsonTR>?,
    val concepts: List<WatsonTR>?,
    val taxonomy: List<WatsonLC>?,
    val emotion: WatsonEmotion?,
    val sentiment: WatsonSentiment?
)
