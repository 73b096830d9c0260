/*
 * Appends session-view states: the result keeps b's session id and merges the underlying states
 * with the underlying monoid.
 */
package com.welredor.queryengine.queries

internal class SessionViewQueryMonoid(
    override val identity: Any?,
    private val underlyingQuery: Query<Any?, Any>
) : QueryMonoid<Any?> {

    override fun append(a: Any?, b: Any?) = (b as Queries.SessionViewQueryState<*>).let { stateB ->
        (a as Queries.SessionViewQueryState<*>).let { stateA ->
            Queries.SessionViewQueryState(stateB.uuid, underlyingQuery.queryMonoid.append(when {
                // a's state carries over only when both ids are non-null and equal; otherwise b
                // restarts from identity, so a session change drops earlier data.
                stateA.uuid != null && stateA.uuid == stateB.uuid -> stateA.m
                else -> underlyingQuery.queryMonoid.identity
            }, stateB.m))
        }
    }

}
