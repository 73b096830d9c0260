package com.welredor.android.internal

import android.content.Context

import androidx.annotation.WorkerThread
import androidx.room.Room

import arrow.core.toOption

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.EitherAdapterFactory
import com.welredor.android.common.moshi.ObjectAdapterFactory
import com.welredor.android.common.moshi.OptionAdapterFactory
import com.welredor.android.common.moshi.PairAdapterFactory
import com.welredor.android.common.moshi.PlatformAdapter
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.Moshi

import java.util.UUID

import kotlin.DeprecationLevel

internal fun createDatabase(context: Context, organisationId: String): WelredorDb {
    // The database file is named after the organisation ID. Version 1 databases and downgrades are
    // wiped rather than migrated.
    return Room
        .databaseBuilder(context, WelredorDb::class.java, "$organisationId.db")
        .fallbackToDestructiveMigrationFrom(1)
        .addMigrations(
            WelredorDb.MIGRATION_2_3,
            WelredorDb.MIGRATION_3_4,
            WelredorDb.MIGRATION_4_5,
            WelredorDb.MIGRATION_5_6
        )
        .fallbackToDestructiveMigrationOnDowngrade()
        .build()
}

internal fun createConfigRepositoryAdapter(context: Context, moshi: Moshi, errorReporter: ErrorReporter): RepositoryAdapter<SdkConfiguration> =
    RepositoryAdapterFactory(
        RepositoryImpl("configs", context, moshi),
        moshi,
        errorReporter
    ).adapter(SdkConfiguration::class.java)

internal fun createMoshi(): Moshi =
    Moshi.Builder()
        .add(OptionAdapterFactory)
        .add(EitherAdapterFactory)
        .add(PairAdapterFactory)
        .add(ObjectAdapterFactory)
        .add(DateAdapter)
        .add(PlatformAdapter)
        .build()

/**
 * Clears persistent data for the selected workspace. BE CAREFUL HERE.
 *
 * All state stored in databases and file storage will be cleared for your selected Workspace.
 */
@Deprecated(
    "Can cause database issues. Use welredor.clearPersistentData() instance method instead",
    level = DeprecationLevel.WARNING
)
/**
 * Room database work and file deletion are blocking disk I/O.
 */
@WorkerThread
fun clearPersistentDataOfWorkspace(context: Context, workspaceId: UUID) {
    // The configuration cache is cleared last, so if an earlier step throws, the mapping remains
    // for a retry.
    val workspaceIdAsString = workspaceId.toString()

    // Errors are ignored here
    val errorReporter = object : ErrorReporter {
        // Errors are discarded; nothing is reported from this function.
        override fun report(message: String, throwable: Throwable?) = Unit
    }
    val moshi = createMoshi()
    val configRepositoryAdapter = createConfigRepositoryAdapter(context, moshi, errorReporter)

    // The cached configuration is the only link from workspace ID to organisation ID; if none is
    // cached, nothing at all is cleared.
    configRepositoryAdapter
        .get(workspaceIdAsString)
        .toOption()
        .map { it.organisationId }
        .orNull()
        ?.let { organisationId ->
            // Clear database
            val db = createDatabase(context, organisationId)
            // The database is closed in finally so the handle is released even if clearing throws.
            try {
                db.clearAllTables()
            } finally {
                db.close()
            }

            // Clear filesystem storage
            RepositoryImpl(organisationId, context, moshi).clear()

            // Clear SDK configuration cache
            configRepositoryAdapter.store(workspaceIdAsString, null)
        }
}
