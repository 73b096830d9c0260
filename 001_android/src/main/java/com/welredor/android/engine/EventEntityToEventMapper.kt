/*
 * Turns a list of stored event entities into engine events, one per entity and in the same order.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent

internal object EventEntityToEventMapper : (List<EventEntity>) -> List<Event> {

    override fun invoke(events: List<EventEntity>) = events.map { it.mapToEvent() }
}
