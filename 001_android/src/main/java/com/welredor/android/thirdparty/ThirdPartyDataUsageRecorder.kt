/*
 * Records which query states carry third-party data activations by saving snapshots through the
 * DAO. record() pairs each user and query-state emission with the latest SDK configuration, keeps
 * only non-empty activations, skips consecutive duplicates, and persists each result on the IO
 * scheduler if its flattened size fits the limit. Failures are reported and swallowed per item, so
 * the Completable keeps running while its sources do.
 */
package com.welredor.android.thirdparty

import arrow.core.Tuple3
import com.welredor.android.common.room.converters.MapStringToAnyConverter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.welredor.android.thirdparty.db.ThirdPartyDataDao
import com.welredor.android.thirdparty.db.model.ThirdPartyDataUsageEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import java.util.Date

internal class ThirdPartyDataUsageRecorder(
    private val queryStateObservable: Observable<Pair<String, Map<String, QueryState>>>,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val dao: ThirdPartyDataDao,
    private val logger: Logger,
    private val currentTimeFunc: () -> Date
) {
    fun record(): Completable {
        // Query-state emissions that arrive before the configuration has emitted once are dropped,
        // because withLatestFrom has nothing to pair them with.
        return queryStateObservable.withLatestFrom(configProvider.configuration)
            .map { (userIdAndQueryStates, config) ->
                val (userId, queryStates) = userIdAndQueryStates
                // distinctUntilChanged compares the whole triple, so a change to the config alone
                // also triggers a new write.
                Tuple3(
                    userId,
                    getTpdUsage(queryStates),
                    config
                )
            }
            .distinctUntilChanged()
            .flatMapCompletable { (userId, tpdUsage, config) ->
                val size = tpdUsage.calculateSize()

                (if (size <= MAX_SIZE) {
                    Single.fromCallable {
                        dao.insertUsageIfChanged(
                            config.tpdUsageCacheSizeLimit,
                            ThirdPartyDataUsageEntity(
                                time = currentTimeFunc(),
                                userId = userId,
                                tpdSegments = tpdUsage
                            )
                        )
                    }
                } else {
                    Single.error(UsageTooLargeThrowable(size, MAX_SIZE))
                })
                    .subscribeOn(Schedulers.io())
                    .doOnError {
                        // This covers both the oversized case and DAO failures, and the report
                        // text includes the usage map.
                        errorReporter
                            .report("Cannot persist tpd usage: $tpdUsage", it)
                    }
                    .doOnSuccess { persistedId ->
                        logger.v { "Persisted tpd usage - $tpdUsage (${persistedId})" }
                    }
                    .ignoreElement()
                    .onErrorResumeNext {
                        // errors are already reported above, so the stream keeps going
                        Completable.complete()
                    }
            }
    }

    companion object {
        /**
         * The limit is compared with the flattened string length, so a size of 51200 passes and
         * 51201 becomes a UsageTooLargeThrowable.
         */
        private const val MAX_SIZE = 50 * 1024; // 50kb

        private fun Map<String, Any>.calculateSize(): Int {
            return MapStringToAnyConverter.toFlattenedMap(this).length
        }

        /**
         * When no state has activations, the result is an empty map, and it is still sent on to be
         * persisted.
         */
        private fun getTpdUsage(queryStates: Map<String, QueryState>) =
            queryStates
                .asSequence()
                .filter { it.value.tpdActivations().isNotEmpty() }
                .associateBy({ it.key }, { it.value.tpdActivations() })
    }
}
