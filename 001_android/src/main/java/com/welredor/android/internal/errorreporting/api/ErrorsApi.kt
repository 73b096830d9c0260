/*
 * Retrofit service that POSTs a whole batch of error reports as one JSON array; the Unit response
 * leaves only the status and headers to check.
 */
package com.welredor.android.internal.errorreporting.api

import com.welredor.android.internal.errorreporting.api.model.ErrorReportBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ErrorsApi {
    @POST("/sdk-errors/v2/errors")
    suspend fun reportError(@Body errorReportBodies: List<ErrorReportBody>): Response<Unit>
}
