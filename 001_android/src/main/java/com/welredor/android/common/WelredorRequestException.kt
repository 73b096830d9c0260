package com.welredor.android.common

import com.welredor.android.common.model.RequestError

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
