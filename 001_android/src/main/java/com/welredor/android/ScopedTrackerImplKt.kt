/*
 * Supplies the default factory that builds a ScopedTrackerImpl from ten inputs: an engagement
 * flag, three event names, client info, the event tracker, an interval stream, a view id, optional
 * properties and a clock.
 */
@file:JvmName("ScopedTrackerImplKt")

package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

private const val ENGAGED_TIME = "engaged_time"
private const val COMPLETION = "completion"

private const val AGGREGATIONS = "aggregations"

/**
 * Arguments are passed on in the same order, except that the ViewId is unwrapped to its String
 * value, and properties and clock are passed by name.
 */
internal val scopedTrackerDefaultCreator: (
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
) -> ScopedTrackerImpl =
    { engagementEnabled, viewEventName, engagementEventName, completionEventName, clientInfo, eventTracker, engagementEventInterval, viewId, eventProperties, currentTimeFunc ->
        ScopedTrackerImpl(
            engagementEnabled,
            viewEventName,
            engagementEventName,
            completionEventName,
            clientInfo,
            eventTracker,
            engagementEventInterval,
            viewId.value,
            eventProperties = eventProperties,
            currentTimeFunc = currentTimeFunc
        )
    }
