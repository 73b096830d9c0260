/*
 * Converts stored EventEntity rows into Event models one per entity in the same order; an empty
 * list stays empty.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent

internal object EventEntityListMapper : (List<EventEntity>) -> List<Event> {
    override fun invoke(events: List<EventEntity>) = events.map { it.mapToEvent() }
}
