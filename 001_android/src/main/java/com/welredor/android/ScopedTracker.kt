package com.welredor.android

import java.io.Closeable

/**
 * Tracks events scoped to a single view.
 *
 * see [ContextualEventTracker] for more details
 */
interface ScopedTracker : Closeable {

    /**
     * Signal that time spent on the view should now begin being recorded
     */
    fun resume()

    /**
     * Signal that time spent on the view should now stop being recorded
     */
    fun pause()

    /**
     * Update the fraction of the view that has been viewed
     *
     * @param percentage the fraction of the view that has currently been viewed by the user
     */
    fun updateContentPercentageViewed(percentage: Float)

    /**
     * Track a user event.
     *
     * @param eventName The name of the event
     */
    fun track(eventName: String)

    /**
     * Track a user event, optionally associating it with the current view.
     *
     * @param eventName The name of the event
     * @param properties The event properties
     */
    fun track(eventName: String, properties: EventProperties?)
}
