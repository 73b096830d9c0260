/*
 * Declares turning user events into segment state: seeding with a user's query states, feeding
 * event sequences per user, running against a query state provider as a Completable, and observing
 * pairs of a string and a string set.
 */
package com.welredor.android.event

import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Observable

internal interface SegmentEventProcessor {

    fun process(queryStateProvider: QueryStateProvider): Completable

    fun processEvents(userId: String, events: Sequence<EventEntity>)

    fun segmentStateObservable(): Observable<Pair<String, Set<String>>>

    fun initialiseWithUser(userId: String, queryState: Map<String, QueryState>)
}
