/*
 * Evaluates the underlying query only on state that was gathered for the session getter returns
 * for this effect.
 */
package com.welredor.queryengine.queries

internal class SessionViewQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val underlyingQuery: Query<Any?, Any>,
    private val getter: (QueryEffect) -> String?
) : Query<Any?, Any> {

    override fun result(eff: QueryEffect, m: Any?) = (m as Queries.SessionViewQueryState<*>).let { state ->
        eff.let { eff ->
            underlyingQuery.result(eff, when {
                // A null uuid, or one from another session, counts as empty, so the underlying
                // identity is used instead of the stored state.
                state.uuid != null && state.uuid == getter(eff) -> state.m
                else -> underlyingQuery.queryMonoid.identity
            })
        }
    }

}
