package com.welredor.queryengine.queries

internal class OrQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val q1: Query,
    private val q2: Query
) : Query {

    /**
     * The state must be a Pair whose first half goes to q1 and second half to q2.
     */
    @Suppress("UNCHECKED_CAST")
    override fun result(eff: QueryEffect, m: Any?) = (m as Pair<Any?, Any?>).let { (m1, m2) ->
        eff.let { eff ->
            or(
                q1.result(eff, m1),
                q2.result(eff, m2)
            )
        }
    }

}
