/*
 * Query whose result adds the two sub-query results, each computed from its half of the paired
 * state, and then passes the sum through predicate.
 */
package com.welredor.queryengine.queries

import kotlin.Pair

/**
 * A query which sums the results of two other queries.
 */
class SumQueryInlinedQuery<A, B, P> constructor(

    override val queryMonoid: QueryMonoid<Pair<A, B>>,
    override val delta: QueryDelta<Pair<A, B>, P>,
    private val predicate: (Number) -> Any,
    private val q1: Query<A, *>,
    private val q2: Query<B, *>
) : Query<Pair<A, B>, P> {

    /**
     * The sum truncates to Long first, and predicate must return a Number or Boolean or the
     * conversion throws.
     */
    override fun result(eff: QueryEffect, m: Pair<A, B>): QueryResultType {
        return predicate(q1.result(eff, m.first) + q2.result(eff, m.second)).asQueryResultType()
    }
}
