/*
 * Selects how EventTrackerImpl stores an event: through the DAO or through the aggregator.
 */
package com.welredor.android

enum class EventType {
    EDGE_ONLY,
    SERVER_SIDE
}
