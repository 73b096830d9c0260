/*
 * Lets any ApiFunction wrap a block with metricTracker.trackApiCall and returns whatever that call
 * returns.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker

internal interface MetricTrackerSyntax {
    val metricTracker: MetricTracker

    fun <T> ApiFunction.trackApiCall(func: () -> T): T = metricTracker.trackApiCall(this, func)
}
