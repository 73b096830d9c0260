/*
 * Builds a public event tracker and a lower-level contextual tracker, and every event ends up in
 * the function queue. The public tracker wraps each call in TRACK_EVENT metric tracking. It fills
 * client info and view id from the given ClientContextProvider, marks the event SERVER_SIDE and
 * hands it to the contextual tracker. The contextual tracker sends the work through queueFunction,
 * so it reaches eventTrackerImpl only when the queue runs it with RunningDependencies.
 */
package com.welredor.android.internal

import com.welredor.android.ContextualEventTracker
import com.welredor.android.EventProperties
import com.welredor.android.EventTracker
import com.welredor.android.EventType
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.metrics.ApiFunction

internal interface EventTrackerSyntax : FunctionQueueSyntax, MetricTrackerSyntax, ActivityTrackerSyntax {

    /**
     * clientInfo and viewId are read from the provider on each track call, inside the metric
     * block, not once when the tracker is built.
     */
    fun eventTracker(clientContextProvider: ClientContextProvider): EventTracker =
        object : EventTracker {
            override fun track(eventName: String) =
                ApiFunction.TRACK_EVENT.trackApiCall {
                    contextualEventTracker()
                        .track(
                            eventName = eventName,
                            clientInfo = clientContextProvider.clientInfo(),
                            viewId = clientContextProvider.viewId(),
                            eventType = EventType.SERVER_SIDE
                        )
                }

            override fun track(eventName: String, properties: EventProperties?) =
                ApiFunction.TRACK_EVENT.trackApiCall {
                    contextualEventTracker()
                        .track(
                            eventName = eventName,
                            properties = properties,
                            clientInfo = clientContextProvider.clientInfo(),
                            viewId = clientContextProvider.viewId(),
                            eventType = EventType.SERVER_SIDE
                        )
                }
        }

    /**
     * A new anonymous tracker is created on every call; it keeps no state of its own, so separate
     * instances behave the same.
     */
    fun contextualEventTracker(): ContextualEventTracker =
        object : ContextualEventTracker {
            override fun track(
                eventName: String,
                clientInfo: ClientInfo,
                viewId: String?,
                eventType: EventType
            ) = queueFunction {
                // Activity is recorded inside the queued function, so it happens when the queue
                // runs the function rather than at the moment track is called.
                trackActivity()
                it.eventTrackerImpl
                    .track(
                        eventName = eventName,
                        clientInfo = clientInfo,
                        viewId = viewId,
                        eventType = eventType
                    )
            }

            override fun track(
                eventName: String,
                properties: EventProperties?,
                clientInfo: ClientInfo,
                viewId: String?,
                eventType: EventType
            ) = queueFunction {
                trackActivity()
                it.eventTrackerImpl
                    .track(
                        eventName = eventName,
                        properties = properties,
                        clientInfo = clientInfo,
                        viewId = viewId,
                        eventType = eventType
                    )
            }
        }
}
