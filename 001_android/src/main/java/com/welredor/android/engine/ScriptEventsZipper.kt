/*
 * Combines four inputs (user events, third-party data, lookalike data and the online flag) with a
 * fixed script into one Tuple6, as an RxJava Function4 for a zip step.
 */
package com.welredor.android.engine

import arrow.core.Tuple6
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId
import io.reactivex.functions.Function4
import kotlin.Pair

class ScriptEventsZipper(
    private val script: String
) : Function4<Pair<UserIdAndSessionId, List<Event>>, Map<String, List<String>>, LookalikeData, Boolean, Tuple6<String, UserIdAndSessionId, List<Event>, Map<String, List<String>>, LookalikeData, Boolean>> {

    /**
     * The pair is split into its ids and its events, and the script comes from the constructor, so
     * it is the same for every emission.
     */
    override fun apply(
        userIdAndEvents: Pair<UserIdAndSessionId, List<Event>>,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        isOnline: Boolean
    ) = Tuple6(
        script,
        userIdAndEvents.component1(),
        userIdAndEvents.component2(),
        thirdPartyData,
        lookalikeData,
        isOnline
    )
}
