/*
 * Room converter that stores a Date as its epoch milliseconds in a nullable Long column; null
 * stays null in both directions.
 */
package com.welredor.android.common.room.converters

import androidx.room.TypeConverter
import java.util.Date

internal object DateConverter {
    @JvmStatic
    @TypeConverter
    fun fromTimestamp(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }

    @JvmStatic
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
