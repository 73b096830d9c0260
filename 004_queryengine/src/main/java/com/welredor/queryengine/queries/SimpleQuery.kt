/*
 * Delegates result entirely to resultFn, which receives whatever state the supplied monoid and
 * delta produce.
 */
package com.welredor.queryengine.queries

internal class SimpleQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val resultFn: (QueryEffect, Any?) -> QueryResultType
) : Query<Any?, Any> {

    override fun result(eff: QueryEffect, m: Any?) = resultFn(eff, m)

}
