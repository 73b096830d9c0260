/*
 * Subscribes to batches of processed events, writes each batch back through the DAO and logs it;
 * start returns the subscription's Disposable.
 */
package com.welredor.android.event

import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.Logger
import io.reactivex.Observable

internal class ProcessedEventHandlerImpl(
    private val logger: Logger
) : ProcessedEventHandler {
    /**
     * If the source errors, the error is logged and no more batches are handled, because an Rx
     * stream ends at its first error.
     */
    override fun start(processedEventSource: Observable<List<EventEntity>>, eventDao: EventDao) =
        processedEventSource
            .subscribe(
                { processedEvents ->
                    eventDao.updateEvents(processedEvents.filter { it.welredorId != "EDGE_ONLY" })

                    // The log names every event in the batch, including EDGE_ONLY ones left out of
                    // the update above.
                    logger.v { "Processed events - ${processedEvents.joinToString { it.name }}" }
                },
                { e ->
                    logger.e(e) { "Exception while processing events" }
                }
            )
}
