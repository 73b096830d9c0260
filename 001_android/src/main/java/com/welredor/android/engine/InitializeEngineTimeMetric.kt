package com.welredor.android.engine

import com.welredor.android.metrics.Metric

internal object InitializeEngineTimeMetric : (Long) -> Metric {
    override fun invoke(it: Long): Metric = Metric.initialisationTime(it)
}
