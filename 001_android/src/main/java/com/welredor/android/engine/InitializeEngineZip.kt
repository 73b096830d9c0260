/*
 * Acts as the zipper for six Singles. It casts each generic argument to its concrete type and
 * places the user and session pair at position two.
 */
package com.welredor.android.engine

import arrow.core.Either
import arrow.core.Tuple10
import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.functions.Function6

class InitializeEngineZip<T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, T6 : Any, R : Any> constructor(
    private val userIdAndSessionId: UserIdAndSessionId
) : Function6<T1, T2, T3, T4, T5, T6, R> {
    /**
     * The Tuple4 from event loading is spread across positions three to five and position eight.
     * Any other order of zip sources throws ClassCastException.
     */
    override fun apply(t1: T1, t2: T2, t3: T3, t4: T4, t5: T5, t6: T6): R = Tuple10(
        t1 as String,
        userIdAndSessionId,
        (t2 as Tuple4<Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>, Pair<String, Set<String>>>).component1(),
        t2.component2(),
        t2.component3(),
        t3 as Map<String, List<String>>,
        t4 as LookalikeData,
        t2.component4(),
        t5 as Boolean,
        t6 as Int
    ) as R
}
