package com.welredor.android.debug

import com.welredor.android.event.db.model.EventEntity
import java.util.Date

/**
 * Represents a tracked event
 */
data class EventTracked(
    /**
     * The event name
     */
    override val name: String,
    /**
     * The timestamp at tracking
     */
    override val time: Date,
    /**
     * The id of the view in which the event occurred or `null` if the event did not occur within a view
     */
    override val viewId: String?,
    /**
     * The properties sent with the event
     */
    override val properties: Map<String, Any>,
) : Event {
    companion object {
        /**
         * viewId takes the entity's visitId, so a null visitId gives an event that did not occur
         * within a view.
         */
        fun from(event: EventEntity): EventTracked {
            return EventTracked(
                name = event.name,
                time = event.time,
                viewId = event.visitId,
                properties = event.properties,
            )
        }
    }
}
