/*
 * Ors the results of two queries. The state must be a Pair whose first half feeds q1 and whose
 * second half feeds q2.
 */
package com.welredor.queryengine.queries

internal class OrQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val q1: Query<Any?, Any>,
    private val q2: Query<Any?, Any>
) : Query<Any?, Any> {

    @Suppress("UNCHECKED_CAST")
    override fun result(eff: QueryEffect, m: Any?) = (m as Pair<Any?, Any?>).let { (m1, m2) ->
        eff.let { eff ->
            q1.result(eff, m1) or q2.result(eff, m2)
        }
    }

}
