/*
 * Monoid over paired sub-query states that appends each half with its own sub-query's monoid.
 * Identity is passed in, not derived from q1 or q2.
 */
package com.welredor.queryengine.queries

import kotlin.Pair

/**
 * Monoid which combines the states of two queries pairwise.
 */
class SumQueryInlinedQueryMonoid<A, B> constructor(

    override val identity: Pair<A, B>,
    private val q1: Query<A, *>,
    private val q2: Query<B, *>
) : QueryMonoid<Pair<A, B>> {

    override fun append(a: Pair<A, B>, b: Pair<A, B>): Pair<A, B> {
        // Halves never mix: the first halves go to q1 and the second halves to q2.
        return Pair(
            q1.queryMonoid.append(a.first, b.first),
            q2.queryMonoid.append(a.second, b.second)
        )
    }
}
