/*
 * Packs three reactive inputs, together with a fixed user and session pair and a user-changed
 * flag, into the Tuple5 that StateSyncIdentityChangeHandler destructures.
 */
package com.welredor.android.engine

import arrow.core.Tuple5
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId
import io.reactivex.functions.Function3

class StateSyncIdentityZipper(
    private val userIdAndSessionId: UserIdAndSessionId,
    private val userHasChanged: Boolean
) : Function3<Map<String, List<String>>, LookalikeData, Boolean, Tuple5<UserIdAndSessionId, Boolean, Map<String, List<String>>, LookalikeData, Boolean>> {

    /**
     * Field order must match the handler's destructuring: ids, changed flag, third-party data,
     * lookalikes, online.
     */
    override fun apply(
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        isOnline: Boolean
    ) = Tuple5(userIdAndSessionId, userHasChanged, tpd, lookalikes, isOnline)
}
