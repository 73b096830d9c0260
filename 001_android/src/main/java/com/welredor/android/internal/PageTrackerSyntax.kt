/*
 * Creates page trackers. trackPage builds an anonymous PageTracker around a PageTrackerImpl with a
 * fresh random view id, registers the impl with addNewPageTracker and logs a "Pageview" event, all
 * inside the CREATE_PAGE_TRACKER metric call. Each later method records its own ApiFunction metric
 * and passes the impl work to queueFunction. close hands the impl to onPageTrackerClosed only
 * after closing it.
 */
package com.welredor.android.internal

import android.net.Uri
import com.welredor.android.EventProperties
import com.welredor.android.PageTracker
import com.welredor.android.PageTrackerImpl
import com.welredor.android.ViewId
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction
import java.util.UUID

/**
 * Combines the queueing, metric, activity and instance-tracking contracts so that trackPage can
 * use all of them.
 */
internal interface PageTrackerSyntax :
    FunctionQueueSyntax,
    MetricTrackerSyntax,
    ActivityTrackerSyntax,
    PageTrackerInstanceSyntax {

    val eventTrackerSyntax: EventTrackerSyntax
    val configProvider: ConfigProvider
    val clientContextRecorder: ClientContextRecorder
    val clientContextProvider: ClientContextProvider
    val logger: Logger

    /**
     * Every argument defaults to null, so trackPage() with no arguments is valid and passes nulls
     * to PageTrackerImpl.
     */
    fun trackPage(
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null
    ): PageTracker =
        ApiFunction.CREATE_PAGE_TRACKER.trackApiCall {
            object : PageTracker {

                /**
                 * Generated once per trackPage call and shared by every log line and by the impl,
                 * so all output from one tracker carries the same id.
                 */
                val viewId: ViewId = ViewId(UUID.randomUUID().toString())

                /**
                 * This initializer runs while the object is built, inside trackApiCall and not
                 * through queueFunction, so registration and the Pageview log happen at creation
                 * time.
                 */
                val wrapper =
                    PageTrackerImpl(
                        viewId,
                        clientContextRecorder,
                        clientContextProvider,
                        title,
                        url,
                        referrer,
                        eventTrackerSyntax.contextualEventTracker(),
                        configProvider,
                        eventProperties = eventProperties,
                        currentTimeFunc = System::currentTimeMillis
                    ).also {
                        // Registers the impl, not the anonymous wrapper, which matches the object
                        // later passed to onPageTrackerClosed.
                        addNewPageTracker(it)
                        logPageEventAndTrackActivity(
                            viewId,
                            "Pageview",
                            eventProperties
                        )
                    }

                /**
                 * Unlike the other methods, pause passes no trackActivity call to queueFunction.
                 */
                override fun pause() {
                    metricTracker.trackApiCall(ApiFunction.PAUSE_PAGE_TRACKER) {
                        logger.i { "Page paused (id: $viewId)" }
                        // The log line runs at call time, while the pause itself goes through
                        // queueFunction.
                        queueFunction { wrapper.pause() }
                    }
                }

                override fun resume() {
                    metricTracker.trackApiCall(ApiFunction.RESUME_PAGE_TRACKER) {
                        logger.i { "Page resumed (id: $viewId)" }
                        queueFunction {
                            trackActivity()
                            wrapper.resume()
                        }
                    }
                }

                override fun updatePercentageViewed(percentage: Float) {
                    metricTracker.trackApiCall(ApiFunction.UPDATE_VIEWED_PAGE_TRACKER) {
                        logger.i { "Page percentage viewed updated (id: $viewId) to $percentage%" }
                        queueFunction {
                            trackActivity()
                            wrapper.updatePercentageViewed(percentage)
                        }
                    }
                }

                /**
                 * Delegates with null properties, so the log line for this event reads "null".
                 */
                override fun track(eventName: String) = track(eventName, null)

                override fun track(eventName: String, properties: EventProperties?) =
                    metricTracker.trackApiCall(ApiFunction.TRACK_EVENT_PAGE_TRACKER) {
                        // Here the log call sits inside the queued lambda, unlike pause, resume
                        // and close, which log before queueing.
                        queueFunction {
                            logPageEventAndTrackActivity(viewId, eventName, properties)
                            wrapper.track(eventName, properties)
                        }
                    }

                override fun close() =
                    metricTracker.trackApiCall(ApiFunction.CLOSE_PAGE_TRACKER) {
                        logger.i { "Page stopped (id: $viewId)" }
                        queueFunction {
                            trackActivity()
                            wrapper.close()
                            // Runs after wrapper.close() in the same lambda, so the instance
                            // bookkeeping only sees a tracker that has already been closed.
                            onPageTrackerClosed(wrapper)
                        }
                    }

                /**
                 * When properties is null, the let returns null and the template prints "null" as
                 * the third line.
                 */
                private fun logPageEventAndTrackActivity(id: ViewId, name: String, properties: EventProperties?) {
                    logger.i {
                        """Page event tracked (id: $id)
                           |name: $name
                           |${properties?.let { "properties: $it" }}""".trimMargin()
                    }
                    // Every page event logged through this helper also records activity.
                    trackActivity()
                }
            }
        }
}

/**
 * Keeps the one active page tracker: a new one closes the previous, and a closed one leaves.
 */
internal interface PageTrackerInstanceSyntax {
    fun addNewPageTracker(tracker: PageTracker)

    fun onPageTrackerClosed(tracker: PageTracker)
}
