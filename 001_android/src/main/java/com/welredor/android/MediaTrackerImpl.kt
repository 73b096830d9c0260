/*
 * Tracks media playback for one view and reports how far through the content the viewer has got,
 * as a fraction of the duration, to a ScopedTracker. Construction records the view's context and
 * builds the ScopedTracker with two config values that fall back to defaults when config is slow
 * or fails. play, pause and stop share a lock and move a small state machine from Paused to
 * Resumed to Stopped. While resumed, the current position is worked out from clock time elapsed
 * since the last resume. The furthest position reached is kept in maxPosition and drives the
 * reported percentage.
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

internal class MediaTrackerImpl(
    private val viewId: ViewId,
    clientContextRecorder: ClientContextRecorder,
    clientContextProvider: ClientContextProvider,
    title: String? = null,
    url: Uri? = null,
    referrer: Uri? = null,
    eventTracker: ContextualEventTracker,
    configProvider: ConfigProvider,
    timeoutConfigInMillis: Long = 500L,
    eventProperties: EventProperties,
    viewEventName: String,
    engagementEventName: String,
    completionEventName: String,
    duration: Long,
    private val currentTimeFunction: () -> Long,
    scopedTrackerCreator: (
        Single<Boolean>,
        String,
        String,
        String,
        ClientInfo,
        ContextualEventTracker,
        Single<Long>,
        ViewId,
        EventProperties,
        () -> Long
    ) -> ScopedTracker = scopedTrackerDefaultCreator
) : MediaTracker {

    private val lock = Any()
    /**
     * A negative duration becomes 0, and updatePercentageViewed then reports nothing.
     */
    private var duration = duration.coerceAtLeast(0)
    /**
     * Starts paused at position 0 with maxPosition 0, so a first play without a position resumes
     * from 0.
     */
    private var state: State = State.Running.Paused(0, 0)
    private val scopedTracker: ScopedTracker

    init {
        clientContextRecorder.setViewId(viewId.value)
        clientContextRecorder.setTitle(title)
        clientContextRecorder.setUrl(url)
        clientContextRecorder.setReferrer(referrer)

        // Takes the first ctvEngagementEnabled value; if none arrives within
        // timeoutConfigInMillis, or the stream errors or completes empty, false is used.
        val engagementConfigChanges =
            configProvider
                .configuration
                .map { it.ctvEngagementEnabled }
                .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onErrorReturnItem(false)
                .first(false)

        val clientInfo = clientContextProvider.clientInfo()

        // Same fallback rule as above, with 0 seconds as the default period.
        val engagementPeriodSeconds =
            configProvider
                .configuration
                .map { it.ctvEngagementEventSeconds }
                .timeout(timeoutConfigInMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onErrorReturnItem(0)
                .first(0)

        scopedTracker = scopedTrackerCreator(
            engagementConfigChanges,
            viewEventName,
            engagementEventName,
            completionEventName,
            clientInfo,
            eventTracker,
            engagementPeriodSeconds,
            viewId,
            eventProperties,
            currentTimeFunction
        )
    }

    /**
     * State changes take the same lock, so play, pause and stop never interleave.
     */
    override fun play(position: Long?) = synchronized(lock) {
        scopedTracker.resume()
        val guardedPosition = position?.coerceAtLeast(0L)
        // Seeking back with an explicit position moves the current position but never lowers
        // maxPosition, because the new max is the larger of the given position and the old max.
        state = when (val immutableState = state) {
            is State.Running.Paused -> {
                State.Running.Resumed(
                    currentTimeFunction(),
                    guardedPosition ?: immutableState.pausedPosition,
                    maxOf(guardedPosition ?: 0, immutableState.maxPosition)
                ).also {
                    updatePercentageViewed(it.maxPosition)
                }
            }
            is State.Running.Resumed -> {
                // For example, resumed at clock 1000 and position 20, then play at clock 1500 with
                // no position, gives 1500 - 1000 + 20 = 520.
                val currentMediaPosition =
                    currentTimeFunction() - immutableState.resumedTimestamp + immutableState.resumedPosition
                State.Running.Resumed(
                    currentTimeFunction(),
                    guardedPosition ?: currentMediaPosition,
                    maxOf(guardedPosition ?: 0, maxOf(currentMediaPosition, immutableState.maxPosition))
                ).also {
                    updatePercentageViewed(it.maxPosition)
                }
            }
            State.Stopped -> immutableState
        }
    }

    override fun pause() = synchronized(lock) {
        scopedTracker.pause()
        state = when (val immutableState = state) {
            is State.Running.Paused -> immutableState
            is State.Running.Resumed -> {
                // Position is derived as elapsed clock time plus the resumed position, so
                // positions and currentTimeFunction must use the same unit.
                val currentMediaPosition =
                    currentTimeFunction() - immutableState.resumedTimestamp + immutableState.resumedPosition

                // Argument order is maxPosition first, then pausedPosition.
                State.Running.Paused(maxOf(currentMediaPosition, immutableState.maxPosition), currentMediaPosition).also {
                    updatePercentageViewed(it.maxPosition)
                }
            }
            State.Stopped -> immutableState
        }
    }

    private fun updatePercentageViewed(max: Long) {
        if (duration == 0L) return
        // For example, duration 200 and max 150 give 0.75; a max of 300 is clamped to 200 and
        // gives 1.0.
        val percentageViewed = max.coerceIn(0, duration).toFloat() / duration
        if (percentageViewed > 1 || percentageViewed < 0) return
        scopedTracker.updateContentPercentageViewed(percentageViewed)
    }

    override fun stop() = synchronized(lock) {
        (state).apply {
            // Stopping from Paused reports nothing new, since pause already reported that maximum.
            state = when (this) {
                is State.Running.Paused -> State.Stopped
                is State.Running.Resumed -> {
                    val currentTime = currentTimeFunction()
                    val calculatedMaxMediaPosition = maxOf(
                        currentTime - resumedTimestamp + resumedPosition,
                        maxPosition
                    )

                    // The final maximum includes the time played since the last resume, so the
                    // last stretch of play counts toward the percentage.
                    updatePercentageViewed(calculatedMaxMediaPosition)
                    State.Stopped
                }
                State.Stopped -> this
            }
        }
        // Runs on every stop call, including when the state was already Stopped.
        scopedTracker.close()
    }

    override fun setDuration(duration: Long) {
        this.duration = duration.coerceAtLeast(0)
    }

    override fun track(eventName: String) = synchronized(lock) {
        track(eventName, null)
    }

    override fun track(eventName: String, properties: EventProperties?) = synchronized(lock) {
        scopedTracker.track(eventName, properties)
    }

    /**
     * Stopped is terminal: play, pause and stop all leave it unchanged.
     */
    sealed class State {
        sealed class Running(open val maxPosition: Long) : State() {
            /**
             * resumedTimestamp is a currentTimeFunction reading, and the current position is
             * computed from it.
             */
            data class Resumed(val resumedTimestamp: Long, val resumedPosition: Long, override val maxPosition: Long) :
                Running(maxPosition)

            data class Paused(override val maxPosition: Long, val pausedPosition: Long) : Running(maxPosition)
        }

        object Stopped : State()
    }
}
