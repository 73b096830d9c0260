/*
 * Pairs a status code with an Either holding a RequestError or a TrackEventResponse.
 */
package com.welredor.android.event.api.model

import arrow.core.Either
import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackBatchEventResponse(
    val code: Int,
    val body: Either<RequestError, TrackEventResponse>
)
