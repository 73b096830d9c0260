/*
 * Keeps one value with the time it was stored and returns it only while it is younger than the
 * timeout, reading time from an injected clock.
 */
package com.welredor.android.common.cache

import java.util.concurrent.TimeUnit
import kotlin.Pair

class TimedCache<T : Any>(
    private val timeout: Long,
    private val unit: TimeUnit,
    private val getCurrentTimeMillis: () -> Long
) : Cache<T> {

    /**
     * Starts with no value and timestamp zero, so get returns null until the first set.
     */
    private var cachedValueAndTimeStamp: Pair<T?, Long> = null to 0L

    private fun getValidCachedValueOrNull(pair: Pair<T?, Long>): T? {
        val (cachedValue, timestamp) = pair
        // Example: timeout 5 SECONDS, stored at 1000 ms; at 5999 ms the value is returned, at 6000
        // ms null.
        return if (getCurrentTimeMillis() - timestamp < unit.toMillis(timeout)) cachedValue else null
    }

    override fun get(): T? {
        return getValidCachedValueOrNull(cachedValueAndTimeStamp)
    }

    override fun set(value: T) {
        cachedValueAndTimeStamp = value to getCurrentTimeMillis()
    }
}
