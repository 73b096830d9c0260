/*
 * Turns a time value into an initialisation-time Metric, the same one InitializeEngineTimeMetric
 * builds.
 */
package com.welredor.android.engine

import com.welredor.android.metrics.Metric

internal object HandleScriptChangesTimeMetric : (Long) -> Metric {
    override fun invoke(it: Long): Metric = Metric.initialisationTime(it)
}
