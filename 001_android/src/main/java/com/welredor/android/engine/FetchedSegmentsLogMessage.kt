/*
 * Returns one fixed log message and ignores whatever string it receives.
 */
package com.welredor.android.engine

internal object FetchedSegmentsLogMessage : (String) -> String {

    override fun invoke(it: String) = "Fetched segment information"
}
