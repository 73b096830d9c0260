/*
 * Room row for one metric, linked through contextId to a metric_contexts row; deleting that
 * context cascades to its metrics, and contextId is indexed for lookups by context. The date and
 * the dimensions map are stored via the listed type converters.
 */
package com.welredor.android.metrics.db.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.common.room.converters.MapStringToAnyConverter
import java.util.Date

@Entity(
    tableName = "metrics",
    indices = [Index("contextId")],
    foreignKeys = [ForeignKey(
        entity = MetricContextEntity::class,
        parentColumns = ["id"],
        childColumns = ["contextId"],
        onDelete = ForeignKey.CASCADE
    )]
)
@TypeConverters(MapStringToAnyConverter::class, DateConverter::class)
internal data class MetricEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val value: Double,
    val time: Date,
    val contextId: Long,
    val dimensions: Map<String, Any>
)
