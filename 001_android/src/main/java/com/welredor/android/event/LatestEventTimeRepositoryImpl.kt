/*
 * Holds a single user-id and date pair, so it keeps one latest event time at a time and returns
 * null when asked about any other user.
 */
package com.welredor.android.event

import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import java.util.Date

internal class LatestEventTimeRepositoryImpl(
    private val latestFetchedEventTimeRepository: NamedRepositoryAdapter<Pair<String, Date>>
) : LatestEventTimeRepository {

    override fun getLatestEventTime(userId: String) = latestFetchedEventTimeRepository.get()
        .toOption()
        .filter { it.first == userId }
        .map { it.second }
        .orNull()

    /**
     * A null date passes null to the store instead of a pair.
     */
    override fun setLatestEventTime(userId: String, dateTime: Date?) =
        latestFetchedEventTimeRepository.store(dateTime?.let { userId to it })
}
