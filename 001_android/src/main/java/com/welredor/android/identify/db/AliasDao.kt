/*
 * Room access to the aliases table: inserts keyed by tag that replace existing rows, a stream of
 * all rows, and deletion by tag or by expiry.
 */
package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverters
import com.welredor.android.common.room.converters.MapStringToAnyConverter
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

@Dao
@TypeConverters(
    MapStringToAnyConverter::class
)
internal abstract class AliasDao {

    /**
     * REPLACE makes an insert with an existing tag overwrite that row; one row id is returned per
     * alias.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAliases(vararg aliases: AliasEntity): List<Long>

    @Transaction
    open fun deleteAliasesExpiringAt(time: Long): List<String> {
        val tags = getAliasTagsExpiringAt(time)
        deleteAliasesWithTags(tags)
        return tags
    }

    @Transaction
    @Query("SELECT * FROM aliases")
    abstract fun aliases(): Flowable<List<AliasEntity>>

    @Query("""
        DELETE FROM aliases
        WHERE tag = :tag
        """)
    abstract fun deleteAlias(tag: String)

    @Query("""
            SELECT tag FROM aliases
            WHERE expiry <= :time
        """)
    protected abstract fun getAliasTagsExpiringAt(time: Long): List<String>

    @Query("""
        DELETE FROM aliases
        WHERE tag IN(:tags)
        """)
    protected abstract fun deleteAliasesWithTags(tags: List<String>)
}
