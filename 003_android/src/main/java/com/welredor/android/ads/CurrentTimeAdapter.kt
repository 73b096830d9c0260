/*
 * Formats the current moment as a UTC timestamp with milliseconds and a literal Z suffix, giving
 * each thread its own SimpleDateFormat because that class is not thread-safe.
 */
package com.welredor.android.ads

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object CurrentTimeAdapter {
    private val formatter = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = createFormatter()
    }

    @SuppressLint("SimpleDateFormat")
    private fun createFormatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * If the thread-local yields null, a fresh formatter is made and stored for reuse.
     */
    private val currentFormatter: SimpleDateFormat
        get() = formatter.get() ?: createFormatter().also(formatter::set)

    fun currentTimeAsString(): String = currentFormatter.format(Date())
}
