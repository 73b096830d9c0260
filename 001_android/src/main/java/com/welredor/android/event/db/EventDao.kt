/*
 * Room DAO over the events table that stores events with a size cap, lists them by stage and
 * deletes them in bulk. A row with a null userId counts as unprocessed. A row with a userId and
 * the UNPUBLISHED welredorId counts as unpublished. Inserts go through insertEvents, which first
 * deletes the oldest rows so the table stays within the given maximum. Every list query returns
 * rows oldest first by time.
 */
package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverters
import androidx.room.Update

import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.event.db.model.EventEntity

import io.reactivex.Flowable
import io.reactivex.Single

import java.util.Date

@Dao
@TypeConverters(DateConverter::class)
internal abstract class EventDao {

    /**
     * Protected so that outside callers insert through insertEvents and its cap; it returns the
     * generated row ids.
     */
    @Insert
    protected abstract fun trackEvents(vararg event: EventEntity): List<Long>

    @Update
    abstract fun updateEvents(events: List<EventEntity>): Int

    @Query(
        """
        DELETE FROM events
        WHERE userId = :userId
        """
    )
    abstract fun clearEventsOfUser(userId: String)

    @Query(
        """
        UPDATE events
        SET welredorId = :welredorId, time = :time
        WHERE id = :eventId
        """
    )
    /**
     * Overwriting time also moves the row in every time-ordered query and changes which rows
     * deleteOldest picks.
     */
    abstract fun setWelredorIdAndTime(eventId: Long, time: Date, welredorId: String)

    @Query(
        """
        SELECT COUNT(*) FROM events
        WHERE userId is NULL
        LIMIT 1
        """
    )
    /**
     * COUNT(*) yields one row, so LIMIT 1 leaves the full count, and hasUnprocessedEvents maps any
     * count above zero to true.
     */
    protected abstract fun hasUnprocessedEventsAsInt(): Flowable<Int>

    @Transaction
    @Query(
        """
        SELECT * FROM events
        WHERE userId is NULL
        ORDER BY time ASC
        """
    )
    abstract fun unprocessedEvents(): Single<List<EventEntity>>

    @Query(
        """
        SELECT COUNT(*) from events
        WHERE welredorId = 'UNPUBLISHED'
        AND userId is not NULL
        """
    )
    abstract fun countUnpublishedEvents(): Flowable<Int>

    @Transaction
    @Query(
        """
        SELECT * from events
        WHERE welredorId = 'UNPUBLISHED'
        AND userId is not NULL
        ORDER BY time ASC
        """
    )
    abstract fun unpublishedEvents(): Single<List<EventEntity>>

    @Transaction
    @Query(
        """
        SELECT * from events
        WHERE userId = :userId
        AND welredorId != 'INVALID'
        ORDER BY time ASC
        """
    )
    /**
     * Any welredorId other than INVALID is kept, including UNPUBLISHED and EDGE_ONLY.
     */
    abstract fun processedEventsForUser(userId: String): Single<List<EventEntity>>

    @Query(
        """
        SELECT count(*) from events
        """
    )
    abstract fun countEvents(): Flowable<Int>

    @Query(
        """
        SELECT count(*) from events
        """
    )
    abstract fun countEventsSynchronous(): Int

    @Query(
        """
        SELECT id from events
        """
    )
    protected abstract fun allEventIds(): List<Long>

    @Query(
        """
        DELETE FROM events
        WHERE id IN (:ids)
        """
    )
    protected abstract fun doDeleteIds(ids: List<Long>): Int

    @Transaction
    open fun deleteIds(ids: List<Long>): Int {
        var totalDeleted = 0
        // Chunks of 500 keep each IN list under SQLite's cap on bound parameters, and the
        // transaction makes all chunks succeed or fail together; for example, 1200 ids run as 500,
        // 500 and 200, and the three counts are summed.
        ids.chunked(500).forEach {
            totalDeleted += doDeleteIds(it)
        }
        return totalDeleted
    }

    @Query(
        """
        DELETE FROM events
        WHERE id IN ( SELECT id
                      FROM events
                      ORDER BY time ASC
                      LIMIT :number)
    """
    )
    /**
     * Rows with equal times may be removed in any order among themselves; both callers pass only
     * positive numbers.
     */
    protected abstract fun deleteOldest(number: Int): Int

    @Transaction
    open fun limitEvents(maxEvents: Int) {
        val dbEvents = countEventsSynchronous()
        if (dbEvents > maxEvents) {
            // For example, 1200 rows with a maximum of 1000 delete the 200 oldest.
            val toDelete = dbEvents - maxEvents
            deleteOldest(toDelete)
        }
    }

    @Transaction
    open fun insertEvents(maxEvents: Int, vararg event: EventEntity): List<Long> {
        // Ensure we don't create a situation where total events are over maxEvents
        val deleteEvents = event.size + countEventsSynchronous() - maxEvents
        if (deleteEvents > 0) {
            deleteOldest(deleteEvents)
        }

        // may still exceed maxEvents if event.size > maxEvents
        return trackEvents(*event)
    }

    open fun hasUnprocessedEvents(): Flowable<Boolean> = hasUnprocessedEventsAsInt()
        .map { it > 0 }
}
