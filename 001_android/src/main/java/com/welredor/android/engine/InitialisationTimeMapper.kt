/*
 * Wraps an initialisation duration in a Metric using Metric.initialisationTime.
 */
package com.welredor.android.engine

import com.welredor.android.metrics.Metric

internal object InitialisationTimeMapper : (Long) -> Metric {

    override fun invoke(initTime: Long) = Metric.initialisationTime(initTime)
}
