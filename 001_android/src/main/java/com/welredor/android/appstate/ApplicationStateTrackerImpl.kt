/*
 * Starts and stops a Closeable made by startFunction, driven by configuration, reported activity
 * and trim-memory levels. monitor merges two listeners: one calls resume on an immediate-start
 * configuration or on each tracked activity, the other calls pause when a reported level is in the
 * configured list. Termination or disposal of monitor also pauses. resume and pause are
 * synchronized and share the closeable field.
 */
package com.welredor.android.appstate

import com.welredor.android.config.ConfigProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.PublishSubject

import java.io.Closeable

internal class ApplicationStateTrackerImpl(
    private val configProvider: ConfigProvider,
    private val startFunction: () -> Closeable
) : ApplicationStateTracker, ActivityTracker {

    private val memoryLevelSubject = PublishSubject.create<Int>()
    private val activitySubject = PublishSubject.create<Any>()

    /**
     * Non-null only while started; resume does not start again until pause clears it.
     */
    private var closeable: Closeable? = null

    override fun monitor(): Completable =
        Completable.mergeArray(
            activityListener(),
            memoryLevelListener()
        )
            .doOnTerminate { pause() }
            .doOnDispose { pause() }

    override fun trimMemory(level: Int) {
        // The PublishSubject drops levels reported while monitor is not subscribed.
        memoryLevelSubject.onNext(level)
    }

    override fun trackActivity() {
        // The value is irrelevant; each emission only triggers resume.
        activitySubject.onNext(true)
    }

    @Synchronized
    private fun resume() {
        if (closeable == null) closeable = startFunction()
    }

    @Synchronized
    private fun pause() {
        closeable?.close()
        closeable = null
    }

    // Starts right away when the configuration asks for an immediate start, and on every tracked activity
    private fun activityListener(): Completable =
        Observable.concat(
            configProvider
                .configuration
                .map { it.immediateStart }
                .take(1)
                .filter { it },
            activitySubject
        )
            .doOnNext { resume() }
            .ignoreElements()

    // Pauses when the reported trim-memory level is one of the configured levels
    private fun memoryLevelListener(): Completable =
        memoryLevelSubject
            .withLatestFrom(
                configProvider
                    .configuration
                    .map { it.trimMemoryLevels }
            )
            .filter { (level: Int, levels: List<Int>) -> levels.contains(level) }
            .doOnNext { pause() }
            .ignoreElements()

    /**
     * Closes the current resource, if any, without ending a running monitor subscription.
     */
    override fun close() {
        closeable?.close()
    }
}
