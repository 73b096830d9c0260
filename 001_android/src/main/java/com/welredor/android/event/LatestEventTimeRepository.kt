/*
 * Declares reading and writing a latest event time keyed by user id.
 */
package com.welredor.android.event

import java.util.Date

internal interface LatestEventTimeRepository {

    fun getLatestEventTime(userId: String): Date?

    fun setLatestEventTime(userId: String, dateTime: Date?)
}
