/*
 * Checks the on-device key-value repository and one database migration under Robolectric. The
 * first test stores through typed adapters from RepositoryAdapterFactory, then reads through a
 * second repository with the same name, showing that values persist across instances. A value that
 * cannot be parsed reads as null and is reported once. The second test builds a version 4 SQLite
 * database by hand and runs WelredorDb.MIGRATION_4_5 on it directly.
 */
package com.welredor.android.common

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.robolectric.RuntimeEnvironment
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.errorreporting.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theRepositoryStoresReadsReportsBadValuesAndClears() {
        // Records only the messages, so the test can check exactly which reports were made.
        val reported = mutableListOf<String>()
        val reporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                reported += message
            }
        }
        val moshi = Moshi.Builder().build()
        val repository = RepositoryImpl("org-1", context, moshi)
        val factory = RepositoryAdapterFactory(repository, moshi, reporter)
        // A Moshi parameterized type makes this adapter read and write values as List<Int>.
        val lists = factory.adapter<List<Int>>(Types.newParameterizedType(List::class.java, Integer::class.java))

        lists.store("a", listOf(1, 2))
        // "b" is stored as a plain string, so the list adapter cannot parse it later.
        factory.stringAdapter().store("b", "not a list")
        // Another instance over the same name reads the same file.
        val again = RepositoryAdapterFactory(RepositoryImpl("org-1", context, moshi), moshi, reporter)
            .adapter<List<Int>>(Types.newParameterizedType(List::class.java, Integer::class.java))
        assertEquals(listOf(1, 2), again.get("a"))
        // getRaw gives the stored JSON text without parsing it.
        assertEquals("[1,2]", again.getRaw("a"))
        // A value that fails to parse as a list gives null instead of throwing, and the failure
        // goes to the reporter.
        assertNull(again.get("b"))
        assertEquals(listOf("Failed to read b from storage"), reported)
        // Another name is another store.
        assertNull(RepositoryImpl("org-2", context, moshi).get("a"))

        // Storing null removes the entry, so the raw value is gone as well.
        lists.store("a", null)
        assertNull(lists.getRaw("a"))
        repository.clear()
        assertNull(repository.get("b"))
    }

    @Test
    fun theAliasesMigrationKeepsNamesAndTagsWithoutPriority() {
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name("migration.db").callback(
                object : SupportSQLiteOpenHelper.Callback(4) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        db.execSQL("CREATE TABLE aliases (`id` INTEGER PRIMARY KEY, `name` TEXT NOT NULL, `tag` TEXT NOT NULL)")
                        db.execSQL("INSERT INTO aliases (name, tag) VALUES ('me@example.com', 'email'), ('42', 'crm')")
                    }

                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }
            ).build()
        )
        val db = helper.writableDatabase
        // The migration runs on the open database directly, with no Room builder involved.
        WelredorDb.MIGRATION_4_5.migrate(db)
        db.query("SELECT tag, name, priority FROM aliases ORDER BY tag").use {
            // Each row becomes (tag, name, whether priority is null).
            val rows = generateSequence { if (it.moveToNext()) Triple(it.getString(0), it.getString(1), it.isNull(2)) else null }.toList()
            // Both rows survive with their names and tags, and the new priority column is null;
            // ordering by tag puts "crm" first.
            assertEquals(listOf(Triple("crm", "42", true), Triple("email", "me@example.com", true)), rows)
        }
        helper.close()
    }
}
