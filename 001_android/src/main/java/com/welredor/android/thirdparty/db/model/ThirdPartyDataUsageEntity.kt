package com.welredor.android.thirdparty.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.common.room.converters.MapStringToAnyConverter
import java.util.Date

@Entity(tableName = "tpd_usage")
@TypeConverters(
    MapStringToAnyConverter::class,
    DateConverter::class
)
/**
 * Segments are stored through MapStringToAnyConverter; id 0 lets Room assign the key on insert.
 */
internal data class ThirdPartyDataUsageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val time: Date,
    val userId: String,
    val tpdSegments: Map<String, Any?>
)
