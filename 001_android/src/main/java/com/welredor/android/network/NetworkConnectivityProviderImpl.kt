/*
 * Publishes the device's connectivity as a shared stream of WIFI, MOBILE or NOT_CONNECTED. Each
 * new subscription first sees NOT_CONNECTED. The stream then waits until the jitter end time
 * passes. Only then does it register for connectivity broadcasts and emit the live status.
 * Consecutive repeats are dropped. replay(1).refCount() shares one receiver among all subscribers
 * and hands late subscribers the last status. The receiver is unregistered once the last
 * subscriber leaves. Registration and emission happen on Schedulers.single(), while observers
 * receive values on Schedulers.io().
 */
package com.welredor.android.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

/**
 * jitterTimeEnd is read only when the timer source is subscribed, and currentTimeFunc must use the
 * same millisecond clock.
 */
internal class NetworkConnectivityProviderImpl(
    context: Context,
    private val errorReporter: ErrorReporter,
    private val coroutineScope: CoroutineScope,
    private val jitterTimeEnd: Lazy<Long>,
    private val currentTimeFunc: () -> Long
) : NetworkConnectivityProvider {

    /**
     * Fetched once at construction and reused for every status lookup.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


    // Starts as NOT_CONNECTED, waits until the jitter period ends, then follows connectivity broadcasts
    override val observable = Observable.concat<NetworkConnectivityProvider.Status>(
        Observable.just(NetworkConnectivityProvider.Status.NOT_CONNECTED),
        Observable.defer {
            // This waits until the jitter end, in milliseconds. For example, end 1500 and now 1000
            // waits 500 ms; an end already passed waits nothing. The timer emits no Status; it
            // only delays the next source.
            Completable.timer(
                Math.max(0L, jitterTimeEnd.value - currentTimeFunc()),
                TimeUnit.MILLISECONDS
            )
                .toObservable<NetworkConnectivityProvider.Status>()
        },
        Observable.create<NetworkConnectivityProvider.Status> { emitter ->
            val broadcastReceiver = createBroadcastReceiver(emitter)
            // Runs only after the timer completes, so no receiver exists during the jitter period.
            context.registerReceiver(
                broadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )

            // Runs when the emitter is disposed, which under refCount means the last subscriber
            // left; unregister failures are reported, not thrown.
            emitter.setCancellable {
                try {
                    context.unregisterReceiver(broadcastReceiver)
                } catch (e: Exception) {
                    errorReporter.report("Error unregistering receiver", e)
                }
            }

            // Emits the current status right after registering, so subscribers need not wait for a
            // broadcast; skipped if disposal happened meanwhile.
            if (!emitter.isDisposed) {
                emitter.onNext(getCurrentStatus(connectivityManager))
            }
        }
    )
        .distinctUntilChanged()
        .subscribeOn(Schedulers.single())
        .replay(1)
        .refCount()
        .observeOn(Schedulers.io())


    /**
     * Each broadcast hops onto Schedulers.single(), the same thread used for subscription. This
     * keeps onNext calls serialized, as the Rx emitter contract requires.
     */
    private fun createBroadcastReceiver(emitter: ObservableEmitter<NetworkConnectivityProvider.Status>): BroadcastReceiver {
        return object : BroadcastReceiver() {
            /**
             * The disposable returned by subscribeBy is deliberately discarded.
             */
            @SuppressLint("CheckResult")
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                // Errors thrown while scheduling are reported instead of escaping onReceive.
                try {
                    Completable.fromCallable {
                        if (!emitter.isDisposed) {
                            emitter.onNext(getCurrentStatus(connectivityManager))
                        }
                    }
                        .subscribeOn(Schedulers.single())
                        .subscribeBy(
                            onError = {
                                errorReporter.report("Error emitting connectivity status", it)
                            },
                            onComplete = {}
                        )
                } catch (throwable: Throwable) {
                    errorReporter.report("Unhandled error when receiving connectivity", throwable)
                }
            }
        }
    }

    /**
     * A null activeNetworkInfo gives NOT_CONNECTED, and TYPE_WIFI gives WIFI; any other type, such
     * as TYPE_ETHERNET, gives MOBILE.
     */
    private fun getCurrentStatus(connectivityManager: ConnectivityManager): NetworkConnectivityProvider.Status {
        return connectivityManager.activeNetworkInfo
            .toOption()
            .map {
                if (it.type == ConnectivityManager.TYPE_WIFI) {
                    NetworkConnectivityProvider.Status.WIFI
                } else {
                    NetworkConnectivityProvider.Status.MOBILE
                }
            }
            .getOrElse { NetworkConnectivityProvider.Status.NOT_CONNECTED }
    }
}
