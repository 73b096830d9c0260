package com.welredor.android.event

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.ContinuousTask
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.doOnNextWithIndex
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class SessionIdProviderImpl(
    private val lastActivityTimestampRepository: NamedRepositoryAdapter<String>,
    private val sessionIdRepository: NamedRepositoryAdapter<String>,
    private val userIdProvider: UserIdProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val sessionIdFunc: () -> String,
    private val currentTimeFunc: () -> Long
) : SessionIdProvider, SessionActivityTracker, ContinuousTask {

    private val sessionIdSubject = BehaviorSubject.create<UserIdAndSessionId>()

    /**
     * A missing stored timestamp becomes 0, so the first check finds the session expired and
     * rotates at once.
     */
    private var timestamp: Long = lastActivityTimestampRepository.get().toOption().map { it.toLong() }.getOrElse { 0L }
    /**
     * Until the first rotation this stays UNSET_SESSION_ID, and trackActivity ignores activity.
     */
    private var sessionId: String = sessionIdRepository.get().toOption().getOrElse { UNSET_SESSION_ID }

    // Publish subject to register activity
    private val activityPublishSubject = PublishSubject.create<Any>()

    /**
     * Never completes on its own; each activity re-emits and switchMap disposes the pending
     * timeout timer.
     */
    override fun run(): Completable {
        // Create user timeout timer that is reset on any user activity
        // when active, returns the current user id
        return userIdProvider
            .userIdObservable()
            .doOnNextWithIndex { _, index ->
                // If we are already running and user id changes, rotate session id
                if (index > 0) {
                    logger.v { "SESSION: Refresh session id - user change" }
                    // Index 0 is the initial user, so only later user changes rotate.
                    rotateSessionId()
                }
            }
            .switchMap { userId ->
                // push user activity so the timeout can be started
                activityPublishSubject.startWith(true).map { userId to timestamp }
            }
            .switchMap { (userId, timestamp) ->
                configProvider
                    .configuration
                    .map { it.sessionLengthInSeconds * 1000L }
                    .distinctUntilChanged()
                    .map { Triple(userId, timestamp, it) }
            }
            .switchMap { (userId, timestamp, sessionTimeoutInMilliseconds) ->
                // calculate the left over session time
                val msLeftInSession = timestamp + sessionTimeoutInMilliseconds - currentTimeFunc()

                // If current session is expired, refresh session id and set up intervals after sessionTimeoutInMilliseconds
                val firstTimeout = if (msLeftInSession <= 0) {
                    logger.v { "SESSION: Refresh session id - expired" }
                    rotateSessionId()
                    // After a rotation the new session gets a full timeout before the next check.
                    sessionTimeoutInMilliseconds
                } else {
                    // If the session is still valid set up the next interval for the left over session time
                    msLeftInSession
                }

                // create interval, set to run periodically after initial run to check after activity timeout has expired
                Observable
                    .interval(firstTimeout, sessionTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
                    .map {
                        // expired so clean up
                        logger.v { "SESSION: Refresh session id - activity timeout" }
                        // Fires only if no activity arrives first, since activity replaces this
                        // interval.
                        rotateSessionId()
                    }
                    .startWith(sessionId)
                    .map {
                        // Reads the field rather than the emitted value, so it reflects the latest
                        // rotation.
                        UserIdAndSessionId(userId, sessionId)
                    }
            }
            .distinctUntilChanged()
            .doOnNext {
                // BehaviorSubject replays the latest pair to late subscribers.
                sessionIdSubject.onNext(it)
            }
            .ignoreElements()
    }

    override fun sessionIdObservable(): Observable<UserIdAndSessionId> =
        sessionIdSubject

    @Synchronized
    override fun trackActivity() {
        if (sessionId != UNSET_SESSION_ID) {
            timestamp = currentTimeFunc()
            activityPublishSubject.onNext(true)
        }
    }

    private fun rotateSessionId(): String {
        timestamp = currentTimeFunc()
        val rotatedSessionId = sessionIdFunc()
        sessionId = rotatedSessionId

        // Both values are persisted so a restart resumes the same session.
        lastActivityTimestampRepository.store(timestamp.toString())
        sessionIdRepository.store(sessionId)

        logger.v { "SESSION: session id is: $rotatedSessionId" }

        return rotatedSessionId
    }

    companion object {
        const val UNSET_SESSION_ID = ""
    }
}
