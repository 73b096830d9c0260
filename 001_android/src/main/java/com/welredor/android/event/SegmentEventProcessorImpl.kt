/*
 * Keeps one segment set per user in memory and republishes every change on a replaying subject.
 * The set is seeded from stored query states, advanced by replaying history events, and then kept
 * in step with live query states. Each difference from the live states also becomes new database
 * events. update is the single place that writes both the map and the subject.
 */
package com.welredor.android.event

import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

/**
 * Keeps each user's first-party segments: those that the SegmentEntry and SegmentExit events of
 * its history record, and those that its query states put it in. A segment that the query states
 * enter or leave is stored as a SegmentEntry or SegmentExit event with its segment_number.
 */
internal class SegmentEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val config: ConfigProvider,
    private val logger: Logger
) : SegmentEventProcessor {

    /**
     * Last known segment set per user id; a user without an entry is treated as having an empty
     * set.
     */
    private val segmentsByUser = mutableMapOf<String, Set<String>>()
    /**
     * Replays the latest user and segment pair, so a subscriber that arrives later, such as the
     * firstOrError in StatesToSingle, still gets the current value.
     */
    private val segmentState: BehaviorSubject<Pair<String, Set<String>>> = BehaviorSubject.create()

    override fun segmentStateObservable(): Observable<Pair<String, Set<String>>> = segmentState

    /**
     * Returns the replaced set so process can diff old against new. An unknown user gives an empty
     * set.
     */
    @Synchronized
    private fun update(userId: String, segments: Set<String>): Set<String> {
        val previous = segmentsByUser.put(userId, segments).orEmpty()
        segmentState.onNext(userId to segments)
        return previous
    }

    override fun initialiseWithUser(userId: String, queryState: Map<String, QueryState>) {
        update(userId, queryState.cohorts().toSet())
    }

    override fun processEvents(userId: String, events: Sequence<EventEntity>) {
        // Starts from the user's current set and applies events in order. Events without a numeric
        // segment_number, or with other names, change nothing. Numbers go through Long, so 3.0
        // becomes "3" and matches cohort strings. For example, {"1"} followed by an entry for 2
        // and an exit for 1 gives {"2"}.
        val segments = events.fold(segmentsByUser[userId].orEmpty()) { segments, event ->
            val number = (event.properties[SEGMENT_NUMBER] as? Number)?.toLong()?.toString()
            when {
                number == null -> segments
                event.name == SEGMENT_ENTRY -> segments + number
                event.name == SEGMENT_EXIT -> segments - number
                else -> segments
            }
        }
        update(userId, segments)
    }

    /**
     * concatMapCompletable handles one state emission at a time, so the events for one change are
     * inserted before the next change is diffed.
     */
    override fun process(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.queryStatesObservable.concatMapCompletable { (userId, states) ->
            val current = states.cohorts().toSet()
            val previous = update(userId, current)
            // Example: previous {"1","2"} and current {"2","x"} give an entry for x and an exit
            // for 1. x is not numeric, so only the exit for 1 becomes an event.
            val changes = (current - previous).map { it to SEGMENT_ENTRY } + (previous - current).map { it to SEGMENT_EXIT }
            // Only numbered segments have entry and exit events.
            val events = changes.mapNotNull { (segment, name) -> segment.toLongOrNull()?.let { event(name, it) } }
            if (events.isEmpty()) {
                Completable.complete()
            } else {
                // Waits for one session id and one cache size limit. The session id is discarded
                // and the limit is passed to the insert.
                Observables.zip(sessionIdProvider.sessionIdObservable(), config.configuration.map { it.eventsCacheSizeLimit })
                    .firstOrError()
                    .flatMapCompletable { (_, limit) ->
                        logger.v { "Segments changed - ${events.joinToString { "${it.name} ${it.properties[SEGMENT_NUMBER]}" }}" }
                        Completable.fromAction { eventDao.insertEvents(limit, *events.toTypedArray()) }
                    }
            }
        }

    /**
     * Each event is unpublished, has no user or session, and carries the segment number and client
     * info. Its time is the moment it is built.
     */
    private fun event(name: String, segmentNumber: Long) = EventEntity(
        userId = null,
        name = name,
        time = Date(System.currentTimeMillis()),
        sessionId = null,
        visitId = null,
        segments = emptyList(),
        properties = mapOf(SEGMENT_NUMBER to segmentNumber, "client" to clientContextProvider.clientInfo()),
        welredorId = EventEntity.UNPUBLISHED
    )

    companion object {
        const val SEGMENT_ENTRY = "SegmentEntry"
        const val SEGMENT_EXIT = "SegmentExit"
        const val SEGMENT_NUMBER = "segment_number"
    }
}
