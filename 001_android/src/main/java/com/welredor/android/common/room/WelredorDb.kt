/*
 * Room database that holds events, aliases, metrics, third-party data usage and errors, and hands
 * out one DAO per area. The companion holds step-by-step schema migrations, each moving exactly
 * one version up. Room chains them in order when an older file is opened, so a version 3 database
 * runs 3→4, 4→5 and then 5→6.
 */
package com.welredor.android.common.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.common.room.converters.PlatformConverter
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.internal.errorreporting.db.ErrorDao
import com.welredor.android.internal.errorreporting.db.model.ErrorEntity
import com.welredor.android.internal.errorreporting.db.model.HostAppConverter
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricContextEntity
import com.welredor.android.metrics.db.model.MetricEntity
import com.welredor.android.thirdparty.db.ThirdPartyDataDao
import com.welredor.android.thirdparty.db.model.ThirdPartyDataUsageEntity

/**
 * The version must equal the highest migration target (6). Otherwise Room cannot find a path to
 * the current schema.
 */
@Database(
    entities = [
        EventEntity::class,
        AliasEntity::class,
        MetricEntity::class,
        MetricContextEntity::class,
        ThirdPartyDataUsageEntity::class,
        ErrorEntity::class
    ],
    version = 6,
    exportSchema = true
)
/**
 * These converters apply to every entity and DAO in this database, so Date, Platform and host app
 * fields can be stored as columns.
 */
@TypeConverters(DateConverter::class, HostAppConverter::class, PlatformConverter::class)
internal abstract class WelredorDb : RoomDatabase() {
    abstract fun tpdDao(): ThirdPartyDataDao
    abstract fun eventDao(): EventDao
    abstract fun aliasDao(): AliasDao
    abstract fun metricDao(): MetricDao
    abstract fun errorDao(): ErrorDao

    companion object {
        /**
         * Adds the tpd_usage table that backs ThirdPartyDataUsageEntity. IF NOT EXISTS leaves an
         * existing table and its rows untouched.
         */
        internal val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `tpd_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `userId` TEXT NOT NULL, `tpdSegments` TEXT NOT NULL)")
            }
        }

        internal val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Any earlier legacy_errors must be dropped first, because the rename below fails
                // if that name is already taken.
                database.execSQL("DROP TABLE IF EXISTS legacy_errors")
                // The old errors rows are kept under legacy_errors rather than deleted. The new
                // errors table is then created with the current column set.
                database.execSQL("ALTER TABLE errors RENAME TO legacy_errors")
                database.execSQL("CREATE TABLE IF NOT EXISTS `errors` (`id` INTEGER PRIMARY KEY NOT NULL, `platform` TEXT NOT NULL," +
                        "`sdkVersion` TEXT NOT NULL, `qlRuntimeVersion` TEXT, `welredorJavascriptVersion` TEXT, `timeStamp` INTEGER NOT NULL, `userId` TEXT," +
                        " `errorMessage` TEXT, `stackTrace` TEXT, `additionDetails` TEXT, `hostApp` TEXT, `device` TEXT, `isPublished` INTEGER NOT NULL)")
            }
        }

        internal val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The aliases table is rebuilt through a temporary copy with tag as the primary
                // key, because SQLite cannot change a table's primary key in place.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +
                            "`_new_aliases` (`tag` TEXT NOT NULL, `name` TEXT NOT NULL," +
                            " `priority` INTEGER, `expiry` INTEGER," +
                            " PRIMARY KEY(`tag`))"
                )
                // Only name and tag are copied. Priority and expiry stay NULL for every migrated
                // alias.
                database.execSQL("INSERT INTO `_new_aliases` (`name`,`tag`) SELECT `name`,`tag` FROM `aliases`")
                database.execSQL("DROP TABLE IF EXISTS `aliases`")
                database.execSQL("ALTER TABLE `_new_aliases` RENAME TO `aliases`")
            }
        }

        internal val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Removes the error rows that the 3→4 step set aside.
                database.execSQL("DROP TABLE IF EXISTS legacy_errors")
            }
        }
    }
}
