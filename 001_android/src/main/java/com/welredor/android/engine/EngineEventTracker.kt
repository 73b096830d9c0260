/*
 * Declares a receiver that takes batches of engine events for processing.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event

interface EngineEventTracker {
    fun processEvents(events: List<Event>)
}
