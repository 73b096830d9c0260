/*
 * Builds media trackers for videos that report view, engagement and completion under fixed event
 * names. createVideoTracker records the API call and copies the caller's properties with a
 * local_time stamp added. It then wraps a MediaTrackerImpl, which has a fresh random view id, in
 * an anonymous MediaTracker and registers that delegate as the active one during construction.
 * Each playback method logs or records its call immediately, then queues activity tracking
 * together with the delegate call. stop also reports the delegate as closed once it has stopped.
 */
package com.welredor.android.internal

import android.net.Uri
import com.welredor.android.EventProperties
import com.welredor.android.MediaTracker
import com.welredor.android.MediaTrackerImpl
import com.welredor.android.ViewId
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction
import java.util.UUID
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * These three names are given to the delegate as its view, engagement and completion event names.
 */
private const val VIDEO_VIEW = "Videoview"

private const val VIDEO_ENGAGEMENT = "VideoEngagement"

private const val VIDEO_COMPLETION = "VideoCompletion"

internal interface VideoTrackerSyntax : FunctionQueueSyntax, MetricTrackerSyntax, ActivityTrackerSyntax, MediaTrackerInstanceSyntax {
    /**
     * One contextual event tracker is fetched from this for each video tracker created.
     */
    val eventTrackerSyntax: EventTrackerSyntax
    val configProvider: ConfigProvider
    val clientContextRecorder: ClientContextRecorder
    val clientContextProvider: ClientContextProvider
    val logger: Logger

    fun createVideoTracker(
        duration: Long,
        eventProperties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): MediaTracker = ApiFunction.CREATE_MEDIA_TRACKER.trackApiCall {
        // The delegate's properties always carry the local time at creation
        val properties = (eventProperties?.toBuilder() ?: EventProperties.Builder())
            .with(
                "local_time",
                ZonedDateTime.now(ZoneId.systemDefault()).format(EventProperties.LOCAL_TIME_DATE_FORMATTER))
            .build()

        object : MediaTracker {
            // The UUID identifies this tracker to the delegate and appears in every log line it
            // writes.
            val viewId: ViewId = ViewId(UUID.randomUUID().toString())

            // The delegate receives the stamped copy of the properties; the caller's original is
            // used only for the creation log line.
            val delegate = MediaTrackerImpl(
                viewId = viewId,
                clientContextRecorder = clientContextRecorder,
                clientContextProvider = clientContextProvider,
                title = title,
                url = url,
                referrer = referrer,
                eventTracker = eventTrackerSyntax.contextualEventTracker(),
                configProvider = configProvider,
                eventProperties = properties,
                viewEventName = VIDEO_VIEW,
                engagementEventName = VIDEO_ENGAGEMENT,
                completionEventName = VIDEO_COMPLETION,
                duration = duration,
                currentTimeFunction = System::currentTimeMillis
            )

            // Kotlin runs initializers in textual order, so viewId and delegate are already set
            // here.
            init {
                // Registration runs directly rather than through the queue, so it takes effect
                // before createVideoTracker returns.
                addNewMediaTracker(delegate)
                // Only logs and tracks activity for the initial view; the delegate is not called
                // here.
                logVideoEventAndTrackActivity(viewId, "Videoview", eventProperties)
            }

            override fun play(position: Long?): Unit =
                metricTracker.trackApiCall(ApiFunction.PLAY_MEDIA_TRACKER) {
                    // Logged at call time; position 5000 gives "Video played (id: …, position:
                    // 5000)", and a null position drops that part.
                    logger.i { "Video played (id: $viewId${position?.let { ", position: $it" } ?: ""})" }
                    queueFunction {
                        trackActivity()
                        delegate.play(position)
                    }
                }

            override fun pause(): Unit =
                metricTracker.trackApiCall(ApiFunction.PAUSE_MEDIA_TRACKER) {
                    logger.i { "Video paused (id: $viewId)" }
                    queueFunction {
                        trackActivity()
                        delegate.pause()
                    }
                }

            override fun stop(): Unit =
                metricTracker.trackApiCall(ApiFunction.STOP_MEDIA_TRACKER) {
                    logger.i { "Video stopped (id: $viewId)" }
                    queueFunction {
                        trackActivity()
                        delegate.stop()
                        // Comes after delegate.stop, so the stop is handled before the delegate
                        // stops being the active tracker.
                        onMediaTrackerClosed(delegate)
                    }
                }

            // Same as passing null properties.
            override fun track(eventName: String): Unit = track(eventName, null)

            override fun track(eventName: String, properties: EventProperties?): Unit =
                metricTracker.trackApiCall(ApiFunction.TRACK_EVENT_MEDIA_TRACKER) {
                    queueFunction {
                        // Unlike play, pause and stop, the log here is written when the queued
                        // work runs, not at call time.
                        logVideoEventAndTrackActivity(viewId, eventName, properties)
                        delegate.track(eventName, properties)
                    }
                }

            override fun setDuration(duration: Long): Unit =
                metricTracker.trackApiCall(ApiFunction.SET_DURATION_MEDIA_TRACKER) {
                    queueFunction {
                        trackActivity()
                        delegate.setDuration(duration)
                    }
                }

            // The viewId parameter shadows the property; both callers pass the property itself.
            private fun logVideoEventAndTrackActivity(viewId: ViewId, eventName: String, properties: EventProperties?) {
                logger.i {
                    """|Video event tracked (id: $viewId)
                       |name: $eventName
                       |${properties?.let { "properties: $it" }}
                    """.trimMargin()
                }
                trackActivity()
            }
        }
    }
}

/**
 * Keeps the one active media tracker: a new one stops the previous, and a stopped one leaves.
 */
internal interface MediaTrackerInstanceSyntax {
    /**
     * createVideoTracker passes the delegate here, not the wrapping tracker object.
     */
    fun addNewMediaTracker(tracker: MediaTracker)

    /**
     * stop passes the same delegate instance that was given to addNewMediaTracker.
     */
    fun onMediaTrackerClosed(tracker: MediaTracker)
}
