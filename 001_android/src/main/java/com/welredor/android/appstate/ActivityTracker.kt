/*
 * Single-method hook through which callers signal activity, implemented by
 * ApplicationStateTrackerImpl.
 */
package com.welredor.android.appstate

internal interface ActivityTracker {
    fun trackActivity()
}
