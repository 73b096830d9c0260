/*
 * Turns the ten-field result of engine initialisation into the four values passed on downstream:
 * the engine held by this object, plus third-party data, lookalikes and segments. The script, ids,
 * query states, events, connectivity flag and cache limit are dropped at this point.
 */
package com.welredor.android.engine

import arrow.core.Either
import arrow.core.Tuple10
import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.EventEntity

internal class InitializeEngineTuple(
    private val engine: StateSyncEngine
) : Function1<Tuple10<String, UserIdAndSessionId, Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>, Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> {

    override fun invoke(tuple: Tuple10<String, UserIdAndSessionId, Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>): Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>> {
        // Destructuring is positional. Underscores skip the first five fields, and stopping at the
        // eighth leaves the Boolean and Int unread, because only the listed componentN functions
        // are called.
        val (_, _, _, _, _, tpd, lookalikes, segments) = tuple

        return Tuple4(
            engine,
            tpd,
            lookalikes,
            segments
        )
    }
}
