/*
 * Holds nested emotion scores read from JSON. The document, the emotion and each of the five
 * scores may be null or absent.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WatsonEmotion(
    val document: Document?
) {
    @JsonClass(generateAdapter = true)
    data class Document(
        val emotion: Emotion?
    )

    @JsonClass(generateAdapter = true)
    data class Emotion(
        val anger: Double?,
        val disgust: Double?,
        val fear: Double?,
        val joy: Double?,
        val sadness: Double?
    )
}
