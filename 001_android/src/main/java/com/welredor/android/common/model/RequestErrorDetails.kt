/*
 * Error details read from JSON; only cause may be null.
 */
package com.welredor.android.common.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestErrorDetails(
    val status: String,
    val code: Int,
    val message: String,
    val cause: String?,
    val docs: String
)
