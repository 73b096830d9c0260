/*
 * Tracks one page view. On construction it records the view id, title, URL and referrer into the
 * client context, builds two timed config lookups, and hands them with three pageview event names
 * to a scoped tracker factory. The factory's tracker is resumed at once, and every later
 * PageTracker call is forwarded to it under one shared lock.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * These names go to the scoped tracker creator in the order Pageview, PageviewEngagement,
 * PageviewComplete, as its second to fourth arguments.
 */
private const val PAGEVIEW_ENGAGEMENT: String = "PageviewEngagement"

private const val PAGEVIEW_COMPLETE: String = "PageviewComplete"

private const val PAGEVIEW: String = "Pageview"

internal class PageTrackerImpl internal constructor(
    private val viewId: ViewId,
    clientContextRecorder: ClientContextRecorder,
    clientContextProvider: ClientContextProvider,
    title: String? = null,
    url: Uri? = null,
    referrer: Uri? = null,
    eventTracker: ContextualEventTracker,
    configProvider: ConfigProvider,
    timeoutConfigInMillis: Long = 500L,
    eventProperties: EventProperties?,
    currentTimeFunc: () -> Long,
    scopedTrackerCreator: (
        Single<Boolean>,
        String,
        String,
        String,
        ClientInfo,
        ContextualEventTracker,
        Single<Long>,
        ViewId,
        EventProperties?,
        () -> Long
    ) -> ScopedTracker = scopedTrackerDefaultCreator
) : PageTracker {

    private val lock = Any()
    private val scopedTracker: ScopedTracker
    init {
        // These setters run before clientInfo() is read below, so the client info is taken only
        // after the view id, title, URL and referrer are recorded.
        clientContextRecorder.setViewId(viewId.value)
        clientContextRecorder.setTitle(title)
        clientContextRecorder.setUrl(url)
        clientContextRecorder.setReferrer(referrer)

        // Get the enabled config, falling back to false if none arrives in time
        val enabledObservable = configProvider.configuration
            .map { it.engagementEnabled }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val client = clientContextProvider.clientInfo()

        // Get the engagement interval, falling back to 0 if none arrives in time
        val intervalSecondsObservable = configProvider.configuration
            .map { it.engagementEventSeconds }
            .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(0L)
            .first(0L)

        // The config values are handed over as Singles rather than read here. With the default 500
        // ms timeout, a configuration that emits nothing in time, or fails, yields enabled false
        // and interval 0.
        val tracker = scopedTrackerCreator.invoke(
            enabledObservable,
            PAGEVIEW,
            PAGEVIEW_ENGAGEMENT,
            PAGEVIEW_COMPLETE,
            client,
            eventTracker,
            intervalSecondsObservable,
            viewId,
            eventProperties,
            currentTimeFunc
        )

        // The tracker is resumed inside init, so tracking is already running when construction
        // returns and callers need not call resume() first.
        tracker.resume()
        scopedTracker = tracker
    }

    override fun pause() {
        // Every public call takes the same lock, so pause, resume, track, progress updates and close
        // on the scoped tracker never run at the same time.
        synchronized(lock) {
            scopedTracker.pause()
        }
    }

    override fun resume() {
        synchronized(lock) {
            scopedTracker.resume()
        }
    }

    override fun updatePercentageViewed(percentage: Float) {
        synchronized(lock) {
            // The percentage is passed through unchanged; no range check is made here.
            scopedTracker.updateContentPercentageViewed(percentage)
        }
    }

    override fun track(eventName: String) {
        synchronized(lock) {
            scopedTracker.track(eventName)
        }
    }

    override fun track(eventName: String, properties: EventProperties?) {
        synchronized(lock) {
            // Properties may be null and are passed through as given.
            scopedTracker.track(eventName, properties)
        }
    }

    override fun close() {
        synchronized(lock) {
            scopedTracker.close()
        }
    }
}
