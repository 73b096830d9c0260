/*
 * Room row of the events table that EventDao reads and writes. A null userId marks the row as
 * unprocessed, and welredorId holds either a sentinel from the companion or some other value.
 * Dates, lists and maps are stored through the listed converters.
 */
package com.welredor.android.event.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.common.room.converters.ListStringConverter
import com.welredor.android.common.room.converters.MapStringToAnyConverter

import java.util.Date

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "events")
@TypeConverters(MapStringToAnyConverter::class, DateConverter::class, ListStringConverter::class)
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: String?,
    val name: String,
    val time: Date,
    val sessionId: String?,
    val visitId: String?,
    val segments: List<String>,
    val properties: Map<String, Any>,
    val welredorId: String
) {
    /**
     * These welredorId sentinels also appear as string literals in EventDao queries, so renaming
     * one breaks those filters.
     */
    companion object {
        const val UNPUBLISHED = "UNPUBLISHED"
        const val INVALID = "INVALID"
        const val EDGE_ONLY = "EDGE_ONLY"
    }
}
