/*
 * Tracks one view's lifetime as a small state machine. Construction reports the view event. Resume
 * and pause switch between Resumed and Paused while adding up viewed time, and close moves to
 * Closed for good. While resumed, a timer on the computation scheduler sends an engagement event
 * each interval, counting whole intervals across pauses. The highest content percentage reported
 * is kept, and close sends one completion event with that percentage and the total engaged
 * seconds. Each public method reads state once, then replaces it with a new immutable value.
 */
package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Readings from currentTimeFunc are treated as milliseconds, since close converts their
 * differences from milliseconds to seconds.
 */
internal class ScopedTrackerImpl(
    private val engagementEnabled: Single<Boolean>,
    private val viewEventName: String,
    private val engagementEventName: String,
    private val completionEventName: String,
    private val clientInfo: ClientInfo,
    private val contextualEventTracker: ContextualEventTracker,
    private val engagementEventInterval: Single<Long>,
    private val viewId: String,
    private val eventProperties: EventProperties?,
    private val currentTimeFunc: () -> Long
) : ScopedTracker {

    /**
     * Starts Paused rather than Resumed, so no time accumulates and no timer runs until resume is
     * first called; being Running also lets the init view event through track.
     */
    private var state: State = State.Running.Paused(
        accumulatedTime = 0L,
        accumulatedIntervals = 0L,
        percentageViewed = 0F
    )

    /**
     * Cold stream, so each subscription in resume starts a fresh timer. It emits nothing when
     * engagement is disabled or the interval is zero or negative. Each tick pairs the zero-based
     * tick index with the interval length in seconds, and the first tick comes only after one full
     * interval.
     */
    private val engagementEventObservable: Observable<Pair<Long, Long>> = engagementEnabled
        .filter { it }
        .flatMap { engagementEventInterval.toMaybe() }
        .filter { it > 0 }
        .flatMapObservable {
            Observable.interval(
                it,
                it,
                TimeUnit.SECONDS,
                Schedulers.computation()
            ).withLatestFrom(Observable.just(it))
        }
    /**
     * Holds the timer subscription of the current resumed span; pause and close dispose it.
     */
    private var engagementDisposable: Disposable? = null

    init {
        // Sent while the state is still the initial Paused, which counts as Running, so the event
        // is not dropped.
        track(viewEventName, eventProperties)
    }

    override fun resume() {
        val immutableState = state
        state = when (immutableState) {
            is State.Running.Resumed -> immutableState
            is State.Running.Paused -> {
                engagementDisposable = engagementEventObservable
                    .map {
                        // Tick indices restart at 0 on every resume, so the intervals counted in
                        // earlier spans are added on. Example: with 2 intervals counted before a
                        // pause and a 10 s interval, the first tick after resuming gives 0 + 1 + 2
                        // = 3 and engaged_time 30.
                        Pair(it.first + 1 + immutableState.accumulatedIntervals, it.second)
                    }
                    .subscribe {
                        val accumulatedIntervals = it.first
                        val seconds = it.second

                        contextualEventTracker.track(
                            engagementEventName,
                            EventProperties.from("engaged_time" to accumulatedIntervals * seconds),
                            clientInfo,
                            viewId,
                            EventType.EDGE_ONLY
                        )

                        // Re-reads state because it may have changed since the subscription began;
                        // the count is stored only while still resumed, so the next resume
                        // continues from it.
                        val currentMutable = state
                        if (currentMutable is State.Running.Resumed) {
                            state = currentMutable.makeCopy(
                                accumulatedIntervals = accumulatedIntervals
                            )
                        }
                    }

                // Carries the accumulated values over; resumedTimeStamp marks the start of this
                // span for pause and close.
                State.Running.Resumed(
                    resumedTimeStamp = currentTimeFunc(),
                    accumulatedTime = immutableState.accumulatedTime,
                    accumulatedIntervals = immutableState.accumulatedIntervals,
                    percentageViewed = immutableState.percentageViewed
                )
            }
            // Closed is terminal, so resume does nothing after close.
            State.Closed -> immutableState
        }
    }

    override fun pause() {
        val immutableState = state
        state = when (immutableState) {
            is State.Running.Paused -> immutableState
            is State.Running.Resumed -> {
                // Stops the timer so no engagement events arrive while paused; the interval count
                // stays in the state.
                engagementDisposable?.dispose()

                // Adds the length of the span just ended. Example: resumed at 5000, paused at
                // 8000, with 2000 already counted, gives 5000.
                State.Running.Paused(
                    accumulatedTime = (currentTimeFunc() - immutableState.resumedTimeStamp) + immutableState.accumulatedTime,
                    accumulatedIntervals = immutableState.accumulatedIntervals,
                    percentageViewed = immutableState.percentageViewed
                )
            }
            State.Closed -> immutableState
        }
    }

    override fun updateContentPercentageViewed(percentage: Float) {
        val immutableState = state
        state = when (immutableState) {
            is State.Running -> {
                // An out-of-range value throws IllegalStateException, but only while running;
                // after close any value is ignored.
                check(percentage in (0F .. 1F)) { "Percentage must be within the range of 0 to 1, actual value: $percentage" }
                // Keeps the maximum ever reported, so a lower later value does not reduce
                // completion; makeCopy keeps the Paused or Resumed subtype.
                immutableState.makeCopy(
                    percentageViewed = max(immutableState.percentageViewed, percentage)
                )
            }
            State.Closed -> immutableState
        }
    }

    override fun close() {
        val immutableState = state
        state = when (immutableState) {
            is State.Running -> {
                // The completion event is sent only when engagement is enabled. It goes to the
                // tracker directly, since the flag may arrive after the state below is Closed and
                // track() drops events unless the state is Running.
                engagementEnabled.subscribe { enabled ->
                    if (enabled) {
                        engagementDisposable?.dispose()

                        // Includes the still-open span when closing while resumed, the same way
                        // pause would.
                        val accumulatedTime = when (immutableState) {
                            is State.Running.Paused -> immutableState.accumulatedTime

                            is State.Running.Resumed -> (currentTimeFunc() - immutableState.resumedTimeStamp) + immutableState.accumulatedTime
                        }

                        // Truncates toward zero, so 1999 ms becomes 1 s.
                        val totalEngagementTimeSec = TimeUnit.SECONDS.convert(accumulatedTime, TimeUnit.MILLISECONDS)
                        val completion = immutableState.percentageViewed

                        // Starts from the view's own properties when given and adds an
                        // aggregations entry keyed by the engagement event name.
                        contextualEventTracker.track(
                            completionEventName,
                            (eventProperties?.toBuilder() ?: EventProperties.Builder())
                                .with(
                                    "aggregations",
                                    EventProperties.from(engagementEventName to EventProperties.from(
                                        "completion" to completion,
                                        "engaged_time" to totalEngagementTimeSec
                                    ))
                                ).build(),
                            clientInfo,
                            viewId,
                            EventType.SERVER_SIDE
                        )
                    }
                }

                // Set right away, before the flag may have arrived, so later calls to every method
                // are ignored.
                State.Closed
            }
            State.Closed -> immutableState
        }
    }

    override fun track(eventName: String) =
        track(eventName, null)

    /**
     * Events are dropped once the tracker is closed.
     */
    override fun track(eventName: String, properties: EventProperties?) {
        if (state is State.Running)
            contextualEventTracker.track(eventName, properties, clientInfo, viewId, EventType.SERVER_SIDE)
    }

    /**
     * Copies a running state while keeping its subtype, so a Resumed state keeps its
     * resumedTimeStamp; only the fields passed in change.
     */
    private fun State.Running.makeCopy(
        accumulatedTime: Long = this.accumulatedTime,
        accumulatedIntervals: Long = this.accumulatedIntervals,
        percentageViewed: Float = this.percentageViewed
    ): State.Running = when(this) {
        is State.Running.Resumed -> {
            this.copy(
                accumulatedTime = accumulatedTime,
                accumulatedIntervals = accumulatedIntervals,
                percentageViewed = percentageViewed
            )
        }
        is State.Running.Paused -> {
            this.copy(
                accumulatedTime = accumulatedTime,
                accumulatedIntervals = accumulatedIntervals,
                percentageViewed = percentageViewed
            )
        }
    }

    /**
     * Running groups Paused and Resumed so methods can handle their shared fields together; Closed
     * carries no data because nothing is tracked after it.
     */
    private sealed class State {
        sealed class Running(
            open val accumulatedTime: Long,
            open val accumulatedIntervals: Long,
            open val percentageViewed: Float
        ) : State() {
            data class Resumed(
                val resumedTimeStamp: Long,
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : Running(accumulatedTime, accumulatedIntervals, percentageViewed)

            data class Paused(
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : Running(accumulatedTime, accumulatedIntervals, percentageViewed)
        }
        object Closed : State()
    }
}
