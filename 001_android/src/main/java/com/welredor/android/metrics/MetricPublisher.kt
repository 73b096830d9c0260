/*
 * Uploads stored metrics to the metric API whenever the DAO's unpublished-metric stream emits,
 * grouping them by context. Each emission is paired with the latest configuration, which sets both
 * the debounce delay and the batch size. Each batch is deleted from the DAO after a successful
 * upload or a client-error response, so other failed batches stay stored. Network and HTTP errors
 * are logged and swallowed per batch, and the returned Completable completes instead of failing.
 */
package com.welredor.android.metrics

import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.PlatformProvider
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.metrics.api.models.MetricBody
import com.welredor.android.metrics.api.models.MetricContext
import com.welredor.android.metrics.api.models.MetricItem
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricContextEntity
import com.welredor.android.metrics.db.model.MetricEntity
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.rxkotlin.withLatestFrom
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class MetricPublisher(
    private val api: MetricApi,
    private val dao: MetricDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val publishTime: Boolean,
    private val platformProvider: PlatformProvider
) {
    internal fun publish(): Completable {
        return dao.unpublishedMetric()
            .withLatestFrom(configProvider.configuration.toFlowable(BackpressureStrategy.LATEST))
            .debounce {
                Flowable
                    .timer(
                        if (dao.countMetrics() >= it.second.metricBatchSizeLimit) 0L
                        else it.second.metricDebounceInSeconds.toLong(),
                        TimeUnit.SECONDS
                    )
            }
            .flatMapCompletable { pair ->
                Flowable
                    .fromIterable(pair.first)
                    .flatMapCompletable { metricContext ->
                        dao.getMetricsWithContext(metricContext.id)
                            .flatMapCompletable {
                                // Splits the metrics into lists of at most metricBatchSizeLimit,
                                // one API call each: 120 metrics with a limit of 50 give calls of
                                // 50, 50 and 20. A limit of zero or less makes chunked throw.
                                Flowable.fromIterable(it.chunked(pair.second.metricBatchSizeLimit))
                                    .log(logger, "Attempting to publish metrics")
                                    .flatMapCompletable { metrics ->
                                        api
                                            .trackMetrics(
                                                metricContext.referrer
                                                    .takeIf { referrer -> referrer.isNotEmpty() },
                                                MetricBody(
                                                    metricContext.toMetricContext(),
                                                    metrics.map { it.toMetricItem() }
                                                )
                                            )
                                            .doOnError {
                                                // A status for which isClientError holds also
                                                // deletes the batch, so it is not kept for
                                                // resending. Other HTTP and IO failures leave it
                                                // stored.
                                                if (it is HttpException && it.code().isClientError()) {
                                                    dao.delete(metricContext, metrics)
                                                }
                                            }
                                            .doOnComplete {
                                                // Deletion happens only after the API call
                                                // completes, so a batch is never removed before it
                                                // is accepted.
                                                dao.delete(metricContext, metrics)
                                            }
                                            .compose(networkErrorHandler.logErrorCompletable { "Error tracking events" })
                                            .onErrorResumeNext {
                                                // Network and HTTP errors are swallowed; anything else is propagated
                                                if (it is IOException || it is HttpException) {
                                                    Completable.complete()
                                                } else {
                                                    // Any other error ends this chain, and the final
                                                    // onErrorComplete turns it into completion, stopping
                                                    // the whole publish stream.
                                                    Completable.error(it)
                                                }
                                            }
                                    }
                            }
                    }
            }
            .onErrorComplete()
    }

    private fun MetricContextEntity.toMetricContext(): MetricContext {
        // The platform name comes from the provider, and the counts come from the stored context.
        return MetricContext(platformProvider.platform.nameString, eventCount, segmentCount)
    }

    private fun MetricEntity.toMetricItem(): MetricItem {
        return MetricItem(
            name,
            value,
            dimensions,
            time.takeIf { publishTime }
        )
    }
}
