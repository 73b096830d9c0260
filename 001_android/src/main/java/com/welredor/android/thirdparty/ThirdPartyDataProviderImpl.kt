/*
 * Streams third-party data for a set of aliases: one network fetch first, falling back to the
 * cached pair, then, after a 100 ms timer, a fresh fetch on each later session-id emission. Each
 * successful network result is stored with its aliases, and each emitted value is tagged API or
 * CACHE.
 */
package com.welredor.android.thirdparty

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProvider.Source
import com.welredor.android.thirdparty.ThirdPartyDataProvider.Source.API
import com.welredor.android.thirdparty.ThirdPartyDataProvider.Source.CACHE
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataBody
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The repository holds one pair of aliases and the data they returned, so cache reads can check
 * that the aliases still match.
 */
internal class ThirdPartyDataProviderImpl(
    private val api: ThirdPartyDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val repository: NamedRepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler
) : ThirdPartyDataProvider {

    override fun thirdPartyData(aliases: Map<String, String>): Observable<Pair<Map<String, List<String>>, Source>> {

        // Deferred so the fetch runs at subscription time.
        val fetchFirstFromNetwork = Single.defer { getFromNetworkWithCacheFallback(aliases) }
            .toObservable()

        val waitForMinTimeBeforeSubscribingToRotation = Single
            .timer(DELAY_SESSION_ROTATION_SUBSCRIPTION_IN_MS, TimeUnit.MILLISECONDS)

        // concatWith starts the timer only after the first fetch completes; switchMapSingle drops
        // an in-flight fetch when a newer session arrives.
        return fetchFirstFromNetwork
            .concatWith(
                waitForMinTimeBeforeSubscribingToRotation.flatMapObservable {
                    // skip the current session; refetch on every later session change
                    sessionIdProvider.sessionIdObservable()
                        .skip(1)
                        .switchMapSingle { getFromNetworkWithRetry(aliases) }
                }
            )
            .subscribeOn(Schedulers.io())
    }

    // fallback on cache
    private fun getFromNetworkWithCacheFallback(aliases: Map<String, String>): Single<Pair<Map<String, List<String>>, Source>> =
        getDataAndPersist(aliases)
            .onErrorResumeNext {
                // Any error, including one thrown while storing, ends up here.
                getFromCache(aliases)
            }

    // retry on connectivity restored; fallback to cache
    private fun getFromNetworkWithRetry(aliases: Map<String, String>): Single<Pair<Map<String, List<String>>, Source>> =
        getDataAndPersist(aliases)
            .compose(networkErrorHandler.retryWhenConnected())
            .onErrorResumeNext {
                getFromCache(aliases)
            }

    private fun getDataAndPersist(aliases: Map<String, String>) =
        if (aliases.isEmpty())
            /**
             * With no aliases nothing is fetched or stored, and an empty map is reported as CACHE.
             */
            Single.just(emptyMap<String, List<String>>() to CACHE)
        else
            Single.defer { api.getData(ThirdPartyDataBody(aliases)) }
                .doOnSuccess { repository.store(aliases to it) }
                .map { it to API }

    private fun getFromCache(
        aliases: Map<String, String>
    ) = Single.fromCallable {
        // A missing entry, or stored aliases {a=1} against requested {a=2}, yields an empty map.
        repository.get().toOption()
            .filter { it.first == aliases }
            .map { it.second }
            .getOrElse { emptyMap<String, List<String>>() }
    }.map { it to CACHE }

    companion object {
        const val KEY_THIRD_PARTY_DATA = "thirdPartyData"
        /**
         * Measured from completion of the first fetch.
         */
        const val DELAY_SESSION_ROTATION_SUBSCRIPTION_IN_MS = 100L
    }
}
