/*
 * Models an API error body with its request id and nested details, and formats it as readable
 * text.
 */
package com.welredor.android.common.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.text.trimIndent

@JsonClass(generateAdapter = true)
data class RequestError(
    @Json(name = "request_id")
    val requestId: String,
    val error: RequestErrorDetails
) {
    /**
     * One labelled line per field; trimIndent strips the shared leading spaces, and a null cause
     * prints as null.
     */
    fun toPrintableString(): String = """
                RequestId: $requestId
                Code: ${error.code}
                Status: ${error.status}
                Message: ${error.message}
                Docs: ${error.docs}
                Cause: ${error.cause}
        """.trimIndent()
}
