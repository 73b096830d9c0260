/*
 * Stores metrics in Room, grouped under shared context rows keyed by event count, segment count
 * and referrer. insert looks up or creates the matching context and then adds the metric pointing
 * at it, all in one transaction. delete removes the given metrics and drops their context once no
 * metric refers to it. unpublishedMetric emits contexts ordered by id, and getMetricsWithContext
 * emits each context's metrics, both as Flowable streams.
 */
package com.welredor.android.metrics.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.metrics.db.model.MetricContextEntity
import com.welredor.android.metrics.db.model.MetricEntity
import io.reactivex.Flowable
import java.util.Date

@Dao
internal abstract class MetricDao {

    @Insert
    protected abstract fun insertMetric(item: MetricEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertContext(item: MetricContextEntity): Long

    @Query(
        """
        SELECT * from metric_contexts
        WHERE segmentCount = :segmentCount
        AND eventCount = :eventCount
        AND referrer = :referrer
        LIMIT 1
    """
    )
    /**
     * Returns at most one row because of LIMIT 1; the list lets the caller treat no match as
     * empty.
     */
    protected abstract fun getContext(segmentCount: Int, eventCount: Int, referrer: String): List<MetricContextEntity>

    @Delete
    protected abstract fun deleteMetrics(vararg items: MetricEntity): Int

    @Delete
    protected abstract fun deleteContext(item: MetricContextEntity): Int

    @Query(
        """
        SELECT count(*) from metrics
        """
    )
    abstract fun countMetrics(): Int

    @Transaction
    @Query(
        """
        SELECT * from metric_contexts
        ORDER BY id ASC
        """
    )
    abstract fun unpublishedMetric(): Flowable<List<MetricContextEntity>>

    @Transaction
    @Query(
        """
        SELECT * from metrics
        WHERE contextId = :contextId
    """
    )
    abstract fun getMetricsWithContext(contextId: Long): Flowable<List<MetricEntity>>

    @Query(
        """
        SELECT count(*) from metrics
        WHERE contextId = :contextId
    """
    )
    protected abstract fun getMetricsWithContextCount(contextId: Long): Int

    @Transaction
    open fun delete(context: MetricContextEntity, metrics: List<MetricEntity>) {
        deleteMetrics(*metrics.toTypedArray())
        // Counting happens after the deletion, so the context is removed only when this batch
        // emptied it; if other metrics still point at it, it stays.
        val metricsCount = getMetricsWithContextCount(context.id)
        if (metricsCount == 0) {
            deleteContext(context)
        }
    }

    @Transaction
    open fun insert(
        eventCount: Int,
        segmentCount: Int,
        referrer: String?,
        name: String,
        value: Double,
        dimensions: Map<String, Any>,
        time: Date
    ) {
        // A null referrer becomes an empty string in both the lookup and the new row, so null and
        // "" share one context; on a miss, the row id returned by insertContext becomes contextId.
        val contextId: Long = getContext(segmentCount, eventCount, referrer ?: "").firstOrNull().toOption()
            .map { it.id }
            .getOrElse {
                // New context, insert a new one
                insertContext(MetricContextEntity(eventCount = eventCount, segmentCount = segmentCount, referrer = (referrer ?: "")))
            }

        insertMetric(
            MetricEntity(
                name = name,
                value = value,
                time = time,
                contextId = contextId,
                dimensions = dimensions
            )
        )
    }
}
