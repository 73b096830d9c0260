/*
 * Zip function that merges five upstream values with a fixed script string into one seven-part
 * tuple for the engine.
 */
package com.welredor.android.engine

import arrow.core.Tuple7

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.UserIdAndSessionId

import io.reactivex.functions.Function5

import kotlin.Pair

class ZipTupleCombiner<T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, R : Any>(
    private val script: String
) : Function5<T1, T2, T3, T4, T5, R> {
    override fun apply(
        t1: T1,
        t2: T2,
        t3: T3,
        t4: T4,
        t5: T5
    ): R {
        // The type parameters are not checked: each argument is cast to the shape its position
        // expects, so a wrong type fails here with ClassCastException; the user pair is then split
        // into its two parts.
        val (userIdAndSessionId, events) = t1 as Pair<UserIdAndSessionId, List<Event>>
        val tpd = t2 as Map<String, List<String>>
        val lookalike = t3 as LookalikeData
        val isOnline = t4 as Boolean
        // The cache limit may be null and is passed through as is.
        val maxCachedEvents = t5 as Int?

        return Tuple7(
            script,
            userIdAndSessionId,
            events,
            tpd,
            lookalike,
            isOnline,
            maxCachedEvents
        ) as R
    }
}
