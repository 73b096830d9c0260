/*
 * Reacts to an identity update bundle. When the user has changed, it feeds the segment processor
 * an empty event sequence, runs the timed engine setup through UpdateUserAction, and records
 * memory and initialisation metrics. Otherwise it only moves the engine to the new session.
 */
package com.welredor.android.engine

import arrow.core.Tuple5
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.metrics.Metric

internal class StateSyncIdentityChangeHandler(
    private val stateSyncManager: StateSyncManager,
    private val engine: StateSyncEngineStateTracker
) : (Tuple5<UserIdAndSessionId, Boolean, Map<String, List<String>>, LookalikeData, Boolean>) -> Unit {

    override fun invoke(
        t: Tuple5<UserIdAndSessionId, Boolean, Map<String, List<String>>, LookalikeData, Boolean>
    ) {
        val (userIdAndSessionId, userHasChanged, tpd, lookalikes, isOnline) = t
        if (userHasChanged) {
            stateSyncManager.logger.d(message = UpdateUserLogMessage)

            // The empty sequence is passed before UpdateUserAction, so any segment update for the
            // new user comes before the timed engine setup.
            stateSyncManager.segmentEventProcessor.processEvents(userIdAndSessionId.userId, emptySequence())
            // UpdateUserAction is given together with InitialisationTimeMapper, which turns a Long
            // duration into an initialisation-time Metric.
            stateSyncManager.metricTracker.trackTime(
                UpdateUserAction(
                    engine,
                    userIdAndSessionId,
                    tpd,
                    lookalikes
                ),
                InitialisationTimeMapper
            )
            stateSyncManager.metricTracker.trackMemory()
            stateSyncManager.metricTracker.trackMetric(Metric.initialisation(isOnline))
        } else {
            stateSyncManager.logger.d(message = UpdateSessionLogMessage)

            engine.updateSession(
                userId = userIdAndSessionId.userId,
                sessionId = userIdAndSessionId.sessionId
            )
        }
    }
}
