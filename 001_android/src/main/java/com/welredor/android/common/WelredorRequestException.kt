package com.welredor.android.common

import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import java.io.IOException
import retrofit2.HttpException

class WelredorRequestException(
    private val statusCode: Int,
    private val error: RequestError
) : Throwable() {
    /**
     * Only this is overridden; getMessage() stays null, while toString() uses this text.
     */
    override fun getLocalizedMessage(): String =
        "Welredor error - code: $statusCode, error: $error"
}

/**
 * An HTTP error whose body is the backend's RequestError becomes a WelredorRequestException;
 * any other error stays as it is.
 */
internal fun HttpException.mapToWelredorException(errorAdapter: JsonAdapter<RequestError>): Throwable =
    try {
        response()?.errorBody()?.string()?.let(errorAdapter::fromJson)?.let { WelredorRequestException(code(), it) } ?: this
    } catch (e: IOException) {
        this
    } catch (e: JsonDataException) {
        this
    }
