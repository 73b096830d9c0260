/*
 * Room converter that stores a List<Int> as one comma-joined string. For example, [1, 2, 3]
 * becomes "1,2,3" and is parsed back into the same list.
 */
package com.welredor.android.common.room.converters

import androidx.room.TypeConverter

internal object ListIntConverter {
    @JvmStatic
    @TypeConverter
    fun fromFlattenedList(flattenedList: String): List<Int> {
        // An empty list is written as "". Splitting "" would yield one empty token that parseInt
        // would reject, so "" is mapped straight to an empty list.
        return if (flattenedList == "") {
            emptyList()
        } else {
            flattenedList.splitToSequence(",").map(Integer::parseInt).toList()
        }
    }

    @JvmStatic
    @TypeConverter
    fun toFlattenedList(list: List<Int>): String {
        return list.joinToString(",")
    }
}
