package com.welredor.queryengine.queries

internal class SessionViewQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val underlyingQuery: Query,
    private val getter: (QueryEffect) -> String?
) : Query {

    override fun result(eff: QueryEffect, m: Any?) = (m as Queries.SessionViewQueryState<*>).let { state ->
        eff.let { eff ->
            underlyingQuery.result(eff, when {
                // Stored state counts only for the current session; a null or different uuid falls
                // back to the inner identity.
                state.uuid != null && state.uuid == getter(eff) -> state.m
                else -> underlyingQuery.queryMonoid.identity
            })
        }
    }

}
