package com.welredor.queryengine.queries

/**
 * The result is whatever resultFn returns, with no cast or check applied.
 */
internal class SimpleQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val resultFn: (QueryEffect, Any?) -> QueryResultType
) : Query {

    override fun result(eff: QueryEffect, m: Any?) = resultFn(eff, m)

}
