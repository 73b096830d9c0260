/*
 * Ignores its input string and returns the same fixed message text every time.
 */
package com.welredor.android.engine

internal object FetchedSegmentsMessage : (String) -> String {
    override fun invoke(it: String): String {
        return "Fetched segment information"
    }
}
