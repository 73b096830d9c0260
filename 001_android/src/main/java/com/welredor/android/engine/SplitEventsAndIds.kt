/*
 * Splits events in one fold into events kept whole and ids of the rest, keeping input order in
 * both lists.
 */
package com.welredor.android.engine

import com.welredor.android.event.db.model.EventEntity

internal data class SplitEventsAndIds(
    private val manager: StateSyncManager
) : (List<EventEntity>) -> Pair<List<EventEntity>, List<Long>> {
    override fun invoke(events: List<EventEntity>): Pair<List<EventEntity>, List<Long>> {
        return events.fold(
            Pair<MutableList<EventEntity>, MutableList<Long>>(
                mutableListOf(),
                mutableListOf()
            ),
            { acc, event ->
                if (manager.isAndroidEvent(event) || manager.useNativeEngine) {
                    acc.first.add(event)
                } else {
                    acc.second.add(event.id)
                }
                acc
            }
        )
    }
}
