/*
 * Room converter that stores a List<String> as one comma-joined string, such as ["a", "b"] ↔
 * "a,b".
 */
package com.welredor.android.common.room.converters

import androidx.room.TypeConverter

internal object ListStringConverter {
    @JvmStatic
    @TypeConverter
    fun fromList(value: List<String>): String {
        return value.joinToString(",")
    }

    @JvmStatic
    @TypeConverter
    fun toList(value: String): List<String> {
        // Without this case, "" would split into [""], and an empty list would come back as a list
        // holding one empty string.
        return if (value == "") {
            emptyList()
        } else {
            value.split(',')
        }
    }
}
