/*
 * Returns the notice for a replaced PageTracker, and the raw string keeps the second line's
 * leading spaces.
 */
package com.welredor.android.internal

internal object PageTrackerReplacedMessage: () -> String {
    override fun invoke() = """PageTracker closed due to creation of a new PageTracker.
                         Welredor currently only supports a single active tracker instance."""
}
