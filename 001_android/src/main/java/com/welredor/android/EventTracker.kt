package com.welredor.android

/**
 * Tracks by name only. ContextualEventTracker also takes client info, view id and event type.
 */
interface EventTracker {

    /**
     * Track an event with the supplied name
     *
     * @param eventName the name of the event to track
     */
    fun track(eventName: String)

    /**
     * Track an event with properties using the supplied name
     *
     * @param eventName the name of the event to track
     * @param properties the properties associated with this event
     */
    fun track(eventName: String, properties: EventProperties?)
}
