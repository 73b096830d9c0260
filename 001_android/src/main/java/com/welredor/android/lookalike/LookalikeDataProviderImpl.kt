/*
 * Loads lookalike data for one workspace and republishes it through a BehaviorSubject, so late
 * subscribers get the latest value. Subscribing to run fetches from the network, falling back to
 * the stored copy or an empty default. After that, each new session id triggers a refetch that
 * retries while connected. Every successful fetch is written to the repository, and consecutive
 * equal values are dropped before publishing.
 */
package com.welredor.android.lookalike

import com.welredor.android.common.ContinuousTask
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

internal class LookalikeDataProviderImpl(
    private val workspaceId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val repository: NamedRepositoryAdapter<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler
) : LookalikeDataProvider, ContinuousTask {

    /**
     * Holds only the latest value, and nothing is emitted until run is subscribed.
     */
    private val lookalikeSubject = BehaviorSubject.create<LookalikeData>()

    override fun run(): Completable = getFromNetworkWithCacheFallback()
        .toObservable()
        .flatMap { lookalikeData ->
            sessionIdProvider.sessionIdObservable()
                // The default value means no data was loaded, so the current session id triggers a network call
                // Otherwise data is already present and the current session id is skipped
                .skip(if (lookalikeData === DEFAULT_VALUE) 0 else 1)
                .switchMapSingle {
                    // switchMapSingle drops an in-flight fetch when a newer session id arrives. A
                    // failure falls back to the data the chain started with, not the last fetched
                    // value.
                    getFromNetworkWithRetry()
                        .onErrorResumeNext { Single.just(lookalikeData) }
                }
                //Emits an initial value
                .startWith(lookalikeData)
        }
        .distinctUntilChanged()
        .doOnNext { lookalikeSubject.onNext(it) }
        .subscribeOn(Schedulers.io())
        .ignoreElements()

    override fun lookalikeData(): Observable<LookalikeData> = lookalikeSubject

    private fun getFromNetworkWithCacheFallback(): Single<LookalikeData> = getLookalikesAndPersist()
        .onErrorResumeNext { getFromCache() }

    internal fun getFromNetworkWithRetry(): Single<LookalikeData> =
        getLookalikesAndPersist().compose(networkErrorHandler.retryWhenConnected())

    /**
     * defer makes each subscription, including every retry, issue a new API call.
     */
    private fun getLookalikesAndPersist(): Single<LookalikeData> = Single.defer { api.getLookalikes(workspaceId) }
        .compose(networkErrorHandler.logError { "Error fetching lookalike data" })
        .doOnSuccess { repository.store(it) }

    private fun getFromCache(): Single<LookalikeData> =
        Single.fromCallable { repository.get() ?: DEFAULT_VALUE }

    companion object {
        /**
         * run compares against this instance by identity to tell that neither the network nor the
         * cache supplied data.
         */
        private val DEFAULT_VALUE = LookalikeData(emptyList())
    }
}
