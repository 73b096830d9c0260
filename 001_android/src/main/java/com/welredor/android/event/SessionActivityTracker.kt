/*
 * Declares a single hook for recording session activity.
 */
package com.welredor.android.event

internal interface SessionActivityTracker {
    fun trackActivity()
}
