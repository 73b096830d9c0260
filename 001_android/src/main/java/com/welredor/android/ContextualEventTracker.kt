package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo

/**
 * Unlike EventTracker, every call here must pass the client info and event type explicitly. The
 * view id may be null. Implementations receive this context from the caller rather than deriving
 * it themselves.
 */
internal interface ContextualEventTracker {

    /**
     * Track an event with a specific [EventType] using the supplied name
     *
     * @param eventName the name of the event to track
     * @param clientInfo the client info associated with this event
     * @param viewId the viewId associated with this event
     * @param eventType the [EventType] that will be passed to Welredor
     */
    fun track(eventName: String, clientInfo: ClientInfo, viewId: String?, eventType: EventType)

    /**
     * Track an event with properties and a specific [EventType] using
     * the supplied name
     *
     * @param eventName the name of the event to track
     * @param properties the properties associated with this event
     * @param clientInfo the client info associated with this event
     * @param viewId the viewId associated with this event
     * @param eventType the [EventType] that will be passed to Welredor
     */
    fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String?, eventType: EventType)
}
