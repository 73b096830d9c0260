@file:JvmName("EventEntityKt")

package com.welredor.android.event.db.model

import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.model.Event

/**
 * Drops id, userId, segments and welredorId, and formats time as text.
 */
fun EventEntity.mapToEvent(): Event = Event(
    name,
    properties,
    DateAdapter.toDateString(time),
    sessionId,
    visitId
)
