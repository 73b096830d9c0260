/*
 * Room DAO for the errors table, which keeps error records under a rolling quota.
 * cullAndAttemptToReportError runs as one transaction: it deletes rows older than the cutoff,
 * counts the rows left inside the window, and inserts the new error only while that count is below
 * the limit. Other callers observe unpublished rows as a Flow, mark them published by id, or clear
 * the whole table.
 */
package com.welredor.android.internal.errorreporting.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity
import java.util.Date
import kotlinx.coroutines.flow.Flow

@Dao
internal abstract class ErrorDao {

    @Insert
    protected abstract suspend fun reportError(error: ErrorEntity): Long

    @Query("""
        SELECT count(*) FROM errors
        WHERE timeStamp >= :fromTime
        """)
    protected abstract suspend fun countErrors(fromTime: Date): Int

    @Query("""
        DELETE FROM errors
        WHERE id IN ( SELECT id
                      FROM errors
                      WHERE timeStamp < :fromTime)
    """)
    protected abstract suspend fun dropErrors(fromTime: Date)

    @Transaction
    open suspend fun cullAndAttemptToReportError(
        error: ErrorEntity,
        fromTime: Date,
        errorQuotaLimit: Int
    ): Long? {
        // Pruning first limits the table to the window, and the count below uses the same cutoff,
        // so a row stamped exactly at fromTime is kept and counted.
        dropErrors(fromTime)
        // Example: with a limit of 10 and 10 rows in the window, this returns null and inserts
        // nothing; with 9 rows it inserts and returns the new row id.
        return if (countErrors(fromTime) >= errorQuotaLimit) {
            null
        } else {
            reportError(error)
        }
    }

    @Query("""
        DELETE FROM errors
    """)
    abstract suspend fun deleteAllErrors()

    @Transaction
    @Query(
        """
        SELECT * FROM errors
        WHERE isPublished = 0
        """
    )
    abstract fun unpublishedErrors(): Flow<List<ErrorEntity>>

    @Query(
        """
        UPDATE errors SET isPublished = 1
        WHERE id IN (:errorId)
        """
    )
    /**
     * Every id in the array joins the IN list, so one call marks a whole batch.
     */
    abstract suspend fun setPublished(errorId: LongArray)
}
