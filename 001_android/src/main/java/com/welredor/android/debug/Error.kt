/*
 * Server response reporting failure, with an optional code and message.
 */
package com.welredor.android.debug

data class Error(
    val code: Int?,
    val message: String
) : ServerResponse {
    override val statusString: String = "Failed"
}
