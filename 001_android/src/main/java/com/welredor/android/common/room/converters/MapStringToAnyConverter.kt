/*
 * Room converter that stores a Map<String, Any> as a JSON object string, using a Moshi adapter
 * built once and shared by both directions. Because the values are typed Any, JSON numbers are
 * read back as Double, so a stored 5 returns as 5.0.
 */
package com.welredor.android.common.room.converters

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal object MapStringToAnyConverter {
    private val moshi = Moshi.Builder().build()

    private val adapter = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        )
    )

    @JvmStatic
    @TypeConverter
    fun fromFlattenedMap(flattenedMap: String): Map<String, Any> {
        // fromJson returns null for the JSON literal null, so that input throws instead of handing
        // Room a null map.
        return adapter.fromJson(flattenedMap)
            ?: throw IllegalArgumentException("Unable to deserialize properties: $flattenedMap")
    }

    @JvmStatic
    @TypeConverter
    fun toFlattenedMap(map: Map<String, Any>): String {
        return adapter.toJson(map)
    }
}
