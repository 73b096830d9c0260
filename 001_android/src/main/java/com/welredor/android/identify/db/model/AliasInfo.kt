/*
 * Plain holder of an alias's tag, name, priority and expiry, each bound by ColumnInfo to its
 * column name.
 */
package com.welredor.android.identify.db.model

import androidx.room.ColumnInfo
import java.util.Date

data class AliasInfo(
    @ColumnInfo(name = "tag") val tag: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "priority") val priority: Int?,
    @ColumnInfo(name = "expiry") val expiry: Date?
)
