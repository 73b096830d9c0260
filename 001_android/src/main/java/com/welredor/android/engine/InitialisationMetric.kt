/*
 * Maps an elapsed time in milliseconds to an initialisation-time Metric via
 * Metric.initialisationTime.
 */
package com.welredor.android.engine

import com.welredor.android.metrics.Metric

internal object InitialisationMetric : (Long) -> Metric {
    override fun invoke(millis: Long): Metric {
        return Metric.initialisationTime(millis)
    }
}
