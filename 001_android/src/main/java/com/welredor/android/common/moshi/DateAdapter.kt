/*
 * Maps JSON strings in a millisecond-precision pattern ending in a literal Z to java.util.Date and
 * back, always in UTC. Each thread gets its own SimpleDateFormat, because that class is not safe
 * to share across threads.
 */
package com.welredor.android.common.moshi

import android.annotation.SuppressLint
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DateAdapter {

    private val formatter =
        object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = createFormatter()
        }

    @SuppressLint("SimpleDateFormat")
    private fun createFormatter(): SimpleDateFormat =
        SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US
        ).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private fun getFormatter(): SimpleDateFormat =
        formatter.get() ?: createFormatter().also { formatter.set(it) }

    /**
     * A string whose beginning does not match the pattern makes parse throw ParseException.
     */
    @FromJson
    fun fromDateString(dateString: String): Date? {
        return getFormatter().parse(dateString)
    }

    @ToJson
    fun toDateString(date: Date): String = getFormatter().format(date)
}
