/*
 * Moshi model that holds the list of integer segments for a reaction.
 */
package com.welredor.android.config.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Reaction (
    val segments: List<Int>
)
