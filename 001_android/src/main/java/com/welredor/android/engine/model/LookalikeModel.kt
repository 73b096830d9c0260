/*
 * One lookalike model: an id, a data preference keyed data_preference in JSON, and a
 * string-to-Double weights map.
 */
package com.welredor.android.engine.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LookalikeModel(val id: String, @Json(name = "data_preference") val dataPreference: String, val weights: Map<String, Double>)
