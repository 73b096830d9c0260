/*
 * Periodically fetches one workspace's SDK configuration and publishes each changed value to both
 * a BehaviorSubject and a replaying SharedFlow. The polling loop in run() feeds each fetched
 * configuration's own refresh interval back into its timer, so the schedule follows the latest
 * result. Fetch failures fall back to the last published value once one exists. Subscribers
 * receive nothing until run() is subscribed and a first fetch succeeds.
 */
package com.welredor.android.config

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.some

import com.welredor.android.common.ContinuousTask
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkErrorHandler

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ConfigProviderImpl(
    private val workspaceId: String,
    private val configRepository: ConfigRepository,
    private val logger: Logger,
    private val networkErrorHandler: NetworkErrorHandler
) : ConfigProvider, ContinuousTask {

    private val configurationSubject: BehaviorSubject<SdkConfiguration> = BehaviorSubject.create()

    override val configuration: Observable<SdkConfiguration> = configurationSubject

    /**
     * A replay of one with DROP_OLDEST means tryEmit below never fails, and late collectors get
     * only the newest configuration.
     */
    private val configurationStateFlow = MutableSharedFlow<SdkConfiguration>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val configurationFlow: Flow<SdkConfiguration> = configurationStateFlow

    // Fetches the configuration, then refetches after the interval the fetched configuration specifies
    override fun run(): Completable {
        // Each fetched value's interval is pushed here, and switchMap cancels any pending timer
        // and starts a fresh one.
        val intervalSubject = PublishSubject.create<Long>()
        // This is captured per run() call, so each subscription keeps its own fallback, set only
        // after a value has been published.
        var lastEmitted: Option<SdkConfiguration> = None

        // startWith(0L) triggers an immediate first fetch; a configuration with
        // javaScriptRetrievalInSeconds = 300 then schedules the next fetch 300 seconds later, even
        // if it is unchanged and filtered out below.
        return intervalSubject
            .startWith(0L)
            .switchMap { interval ->
                Observable.timer(interval, TimeUnit.SECONDS)
                    .switchMapSingle {
                        // Deferred so that the repository is called again on every timer tick and
                        // on every retry resubscription.
                        Single.defer { configRepository.getConfiguration(workspaceId) }
                            .printDeveloperMessageOnError(logger, "fetching configuration")
                            .printDeveloperMessageOnSuccess(logger) { "Fetched configuration information" }
                            .compose(networkErrorHandler.retryWhenConnected())
                            .onErrorResumeNext { useLastEmittedOnError(lastEmitted, it) }
                    }
            }
            .doOnNext { intervalSubject.onNext(it.javaScriptRetrievalInSeconds) }
            .distinctUntilChanged()
            .doOnNext { value ->
                configurationSubject.onNext(value)
                configurationStateFlow.tryEmit(value)
                lastEmitted = value.some()
            }
            .subscribeOn(Schedulers.io())
            .ignoreElements()
    }

    /**
     * An error propagates, ending polling, only before anything is published; afterwards a failed
     * fetch re-emits the last value, which distinctUntilChanged drops while it still reschedules.
     */
    private fun useLastEmittedOnError(
        lastEmitted: Option<SdkConfiguration>,
        throwable: Throwable
    ): Single<SdkConfiguration> = when (lastEmitted) {
        None -> Single.error(throwable)
        is Some -> Single.just(lastEmitted.t)
    }

    /**
     * This clears only the stored copy; values already held by the subject and the flow stay in
     * place.
     */
    override fun clearConfig() {
        configRepository.clear(workspaceId)
    }
}
