/*
 * Pairs an event with the server's response to publishing it; from() builds one by copying the
 * fields of a stored EventEntity.
 */
package com.welredor.android.debug

import com.welredor.android.event.db.model.EventEntity
import java.util.Date

data class EventPublished(
    override val name: String,
    override val time: Date,
    override val viewId: String?,
    override val properties: Map<String, Any?>,
    val serverResponse: ServerResponse
) : Event {
    companion object {
        fun from(event: EventEntity, serverResponse: ServerResponse): EventPublished {
            // viewId is filled from the entity's visitId field.
            return EventPublished(
                name = event.name,
                time = event.time,
                viewId = event.visitId,
                properties = event.properties,
                serverResponse = serverResponse
            )
        }
    }
}
