/*
 * Persists string values in one JSON file per name and layers typed access on top. RepositoryImpl
 * rereads the whole file on every get and rewrites it on every store, so each call works on the
 * file's current contents. RepositoryAdapterFactory wraps one repository in adapters that either
 * convert values with Moshi or pass strings through unchanged.
 */
package com.welredor.android.common

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.errorreporting.ErrorReporter
import java.io.File
import java.lang.reflect.Type

/**
 * File storage of raw strings under keys.
 */
interface Repository {
    fun get(key: String): String?

    fun store(key: String, value: String?)

    fun clear()
}

/**
 * One JSON file of key/value strings per name, in the app's files folder.
 */
internal class RepositoryImpl(name: String, context: Context, moshi: Moshi) : Repository {
    private val file = File(context.filesDir, "welredor-$name.json")
    private val adapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    /**
     * Synchronized on the instance like store and clear, so a read never overlaps a write from
     * another call on this instance. A missing file or JSON null reads as an empty map.
     */
    @Synchronized
    private fun read(): Map<String, String> =
        if (file.exists()) adapter.fromJson(file.readText()) ?: emptyMap() else emptyMap()

    override fun get(key: String): String? = read()[key]

    @Synchronized
    override fun store(key: String, value: String?) {
        // This read-modify-write covers the whole map. A null value removes the key, and any other
        // value replaces the previous one. Storing null for an absent key rewrites the file with
        // the same contents.
        val values = if (value == null) read() - key else read() + (key to value)
        file.writeText(adapter.toJson(values))
    }

    @Synchronized
    override fun clear() {
        // After deletion every read returns an empty map until the next store recreates the file.
        file.delete()
    }
}

/**
 * Reads and writes values of one type as JSON in a repository.
 */
interface RepositoryAdapter<T> {
    fun get(key: String): T?

    fun store(key: String, value: T?)

    fun getRaw(key: String): String?
}

class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    /**
     * Values are converted with whatever Moshi adapter exists for the given type.
     */
    fun <T> adapter(type: Type): RepositoryAdapter<T> = JsonRepositoryAdapter(moshi.adapter(type))

    fun <T> adapter(type: Class<T>): RepositoryAdapter<T> = adapter(type as Type)

    fun stringAdapter(): RepositoryAdapter<String> = object : RepositoryAdapter<String> {
        override fun get(key: String): String? = repository.get(key)
        override fun store(key: String, value: String?) = repository.store(key, value)
        override fun getRaw(key: String): String? = repository.get(key)
    }

    private inner class JsonRepositoryAdapter<T>(private val json: JsonAdapter<T>) : RepositoryAdapter<T> {
        // A stored value that no longer parses is reported and read as missing.
        override fun get(key: String): T? = repository.get(key)?.let {
            try {
                json.fromJson(it)
            } catch (e: Exception) {
                errorReporter.report("Failed to read $key from storage", e)
                null
            }
        }

        /**
         * A null value reaches the repository as null, which removes the key rather than storing
         * JSON null.
         */
        override fun store(key: String, value: T?) = repository.store(key, value?.let { json.toJson(it) })

        override fun getRaw(key: String): String? = repository.get(key)
    }
}
