/*
 * Room row for a metric context; the unique index allows one row per eventCount, segmentCount and
 * referrer triple, and id is generated.
 */
package com.welredor.android.metrics.db.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "metric_contexts",
    indices = [Index(value = ["eventCount", "segmentCount", "referrer"], unique = true)]
)
internal data class MetricContextEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val eventCount: Int,
    val segmentCount: Int,
    val referrer: String
)
