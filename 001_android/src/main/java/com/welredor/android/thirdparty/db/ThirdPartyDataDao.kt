/*
 * Stores snapshots of a user's third-party segment map in the tpd_usage table and exposes them as
 * a stream ordered from oldest to newest. New rows go through insertUsageIfChanged, which runs in
 * one transaction. It reads the user's newest row and the table's total row count, and only then
 * decides whether to insert.
 */
package com.welredor.android.thirdparty.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverters
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.thirdparty.db.model.ThirdPartyDataUsageEntity
import io.reactivex.Flowable

@Dao
@TypeConverters(
    DateConverter::class
)
internal abstract class ThirdPartyDataDao {

    @Insert
    protected abstract fun insertUsage(usage: ThirdPartyDataUsageEntity): Long

    @Delete
    abstract fun deleteUsage(usage: ThirdPartyDataUsageEntity): Int

    @Query(
        """
        DELETE FROM tpd_usage
    """
    )
    abstract fun deleteAllUsages()

    @Query(
        """
        SELECT COUNT(*) from tpd_usage 
        """
    )
    protected abstract fun countUsagesSynchronous(): Int

    @Query(
        """
        SELECT * from tpd_usage 
        WHERE userId = :userId
        ORDER BY time DESC
        LIMIT 1
        """
    )
    /**
     * LIMIT 1 leaves at most one row in the list. The caller's firstOrNull therefore gives nothing
     * for a user with no rows.
     */
    protected abstract fun latestUsageSynchronous(userId: String): List<ThirdPartyDataUsageEntity>

    @Transaction
    @Query(
        """
        SELECT * from tpd_usage 
        ORDER BY time ASC
        """
    )
    abstract fun getUsages(): Flowable<List<ThirdPartyDataUsageEntity>>

    @Transaction
    open fun insertUsageIfChanged(maxUsages: Int, usage: ThirdPartyDataUsageEntity): List<Long> {
        val latestTpdSegments = latestUsageSynchronous(usage.userId)
            .firstOrNull()
            .toOption()
            .map { it.tpdSegments }

        val numUsages = countUsagesSynchronous()

        return when {
            // changed
            latestTpdSegments.map { it != usage.tpdSegments }.getOrElse { true } -> when {
                // has space
                numUsages + 1 <= maxUsages -> listOf(insertUsage(usage))
                else -> emptyList()
            }
            else -> emptyList()
        }
    }
}
