/*
 * Clears stored events for a user id taken from each pair built over the user id stream, doing the
 * work on the IO scheduler and reporting only completion or error.
 */
package com.welredor.android.event

import com.welredor.android.common.pairWithPrevious
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class EventPurger internal constructor(
    private val userIdStorage: UserIdProvider,
    private val eventDao: EventDao
) {
    internal fun monitor(): Completable = userIdStorage.userIdObservable()
        .pairWithPrevious()
        .map { it.first }
        .doOnNext { eventDao.clearEventsOfUser(it) }
        .subscribeOn(Schedulers.io())
        .ignoreElements()
}
