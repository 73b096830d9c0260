/*
 * Keeps one user id, loaded from the repository at construction or generated and stored when none
 * exists, and publishes it to observers. The BehaviorSubject replays the latest id to new
 * subscribers, and setUserId stores, assigns and emits, in that order.
 */
package com.welredor.android.identify

import arrow.core.None
import arrow.core.Some
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.logging.Logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class UserIdProviderImpl(
    private val repository: NamedRepositoryAdapter<String>,
    private val logger: Logger,
    private val userIdGeneratorFunc: () -> String
) : UserIdStorage {
    private val userIdSubject = BehaviorSubject.create<String>()
    private lateinit var userId: String

    init {
        // A null result becomes None and triggers generation; a stored id is reused without being
        // written back.
        repository.get().toOption().fold(
            {
                logger.d { "USER: not found, generating" }
                newUserId()
            },
            {
                userId = it
                userIdSubject.onNext(it)
            }
        )
    }

    override fun userIdObservable(): Observable<String> {
        // Repeated equal ids are dropped per subscriber, so re-setting the current id emits
        // nothing new.
        return userIdSubject
            .distinctUntilChanged()
    }

    override fun userId(): String {
        return userId
    }

    override fun setUserId(id: String) {
        logger.d { "USER: update to: $id" }

        repository.store(id)

        userId = id
        userIdSubject.onNext(id)
    }

    internal fun newUserId() {
        logger.d { "USER: new user" }

        setUserId(userIdGeneratorFunc())
    }
}
