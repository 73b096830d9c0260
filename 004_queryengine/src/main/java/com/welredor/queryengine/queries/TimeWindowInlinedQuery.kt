/*
 * Query over time-bucketed state. It collapses all buckets into one underlying state and lets the
 * underlying query compute the result.
 */
package com.welredor.queryengine.queries

/**
 * Build a query which operates on a time window.
 */
class TimeWindowInlinedQuery<T, P> constructor(

    override val queryMonoid: QueryMonoid<Queries.TimeWindowMonoidState<T>>,
    override val delta: QueryDelta<Queries.TimeWindowMonoidState<T>, P>,
    private val underlyingQuery: Query<T, *>
) : Query<Queries.TimeWindowMonoidState<T>, P> {

    override fun result(eff: QueryEffect, m: Queries.TimeWindowMonoidState<T>): QueryResultType {
        // This folds the bucket values in map order, starting from the underlying identity. For
        // example, buckets {5: a, 6: b} give append(append(identity, a), b).
        return underlyingQuery.result(
            eff,
            m.m.values.fold(
                underlyingQuery.queryMonoid.identity,
                underlyingQuery.queryMonoid::append
            )
        )
    }
}
