/*
 * Wraps the list of lookalike models carried in one JSON object.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LookalikeData(val models: List<LookalikeModel>)
