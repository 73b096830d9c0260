/*
 * Gives an implementer a trackActivity() shortcut that forwards to its own ActivityTracker.
 */
package com.welredor.android.internal

import com.welredor.android.appstate.ActivityTracker

internal interface ActivityTrackerSyntax {
    val activityTracker: ActivityTracker

    fun trackActivity() = activityTracker.trackActivity()
}
