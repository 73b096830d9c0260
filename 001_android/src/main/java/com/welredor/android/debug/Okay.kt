/*
 * Singleton server response whose status text reports that the request succeeded.
 */
package com.welredor.android.debug

object Okay : ServerResponse {
    override val statusString: String = "Succeeded"
}
