/*
 * Returns the notice for a replaced MediaTracker, and the raw string keeps the second line's
 * leading spaces.
 */
package com.welredor.android.internal

internal object VideoTrackerReplacedMessage : () -> String{
    override fun invoke(): String = """MediaTracker stopped due to creation of a new MediaTracker.
                         Welredor currently only supports a single active tracker instance."""
}
