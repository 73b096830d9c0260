/*
 * Room row of the aliases table, keyed by tag, with an optional priority and an optional expiry
 * date that the DAO's expiry deletion query compares against.
 */
package com.welredor.android.identify.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.welredor.android.common.room.converters.MapStringToAnyConverter
import java.util.Date

@Entity(tableName = "aliases")
@TypeConverters(
    MapStringToAnyConverter::class
)
internal data class AliasEntity (
    @PrimaryKey val tag: String,
    val name: String,
    val priority: Int?,
    val expiry: Date?
)
