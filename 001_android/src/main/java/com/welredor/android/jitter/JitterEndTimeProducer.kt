/*
 * Computes an absolute end time in milliseconds: it converts the configured jitter from seconds to
 * milliseconds, passes it through the injected distributor function and adds the current time. The
 * caller is blocked until the first configuration value arrives.
 */
package com.welredor.android.jitter

import com.welredor.android.config.ConfigProvider
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

/**
 * If no configuration value arrives within this window, the error is reported and a jitter of 0 ms
 * is used, so the result is just the current time.
 */
private const val JITTER_TIMEOUT_IN_MS = 5000L
private const val ERROR_MESSAGE = "Error getting jitter value"

class JitterEndTimeProducer(
    private val configProvider: ConfigProvider,
    private val scheduler: Scheduler,
    private val errorReporter: ErrorReporter,
    private val jitterDistributor: (Long) -> Long,
    private val getCurrentTime: () -> Long
) {
    /**
     * Returns the end time for the jitter with respect to now as the base
     */
    fun getJitterEndTimeInMs(): Long =
        configProvider.configuration
            .map { it.jitterTimeInSeconds }
            .map { TimeUnit.MILLISECONDS.convert(it.toLong(), TimeUnit.SECONDS) }
            .map { jitterDistributor(it) }
            .timeout(JITTER_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS, scheduler)
            .doOnError { errorReporter.report(ERROR_MESSAGE, it) }
            .onErrorReturn { 0L }
            .map { it + getCurrentTime() }
            .subscribeOn(scheduler)
            .blockingFirst(0L)
}
