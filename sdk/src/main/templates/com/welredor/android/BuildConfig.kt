package com.welredor.android

/**
 * Build settings, filled in by the build from sdk/pom.xml's properties.
 */
internal object BuildConfig {
    const val ENABLE_METRIC_DATETIME: Boolean = ${enable.metric.datetime}
}
