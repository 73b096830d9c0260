/*
 * Deferred call that sends the stored ids, tpd map and lookalikes to the tracker's updateUser.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId

internal data class UpdateUserAction(
    private val engine: StateSyncEngineStateTracker,
    private val userIdAndSessionId: UserIdAndSessionId,
    private val tpd: Map<String, List<String>>,
    private val lookalikes: LookalikeData
) : () -> Unit {
    override fun invoke() {
        // The JSON argument is fixed to "{}" and the segment set is empty on every call.
        engine.updateUser(
            userIdAndSessionId.userId,
            userIdAndSessionId.sessionId,
            "{}",
            tpd,
            setOf(),
            lookalikes
        )
    }
}
