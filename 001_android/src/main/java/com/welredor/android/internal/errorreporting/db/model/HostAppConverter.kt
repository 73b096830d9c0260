/*
 * Room type converters that store HostApp as a JSON text column. They share one HostAppJsonAdapter
 * built with a default Moshi instance.
 */
package com.welredor.android.internal.errorreporting.db.model

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi

internal object HostAppConverter {

    private val adapter = Moshi.Builder().build().let {
        HostAppJsonAdapter(it)
    }

    @TypeConverter
    fun fromHostApp(hostApp: HostApp): String {
        return adapter.toJson(hostApp)
    }

    @TypeConverter
    fun toHostApp(hostApp: String): HostApp? {
        return adapter.fromJson(hostApp)
    }
}
