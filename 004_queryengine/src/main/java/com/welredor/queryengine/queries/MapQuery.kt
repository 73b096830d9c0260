/*
 * Passes the state m unchanged to the inner query, then maps that query's Boolean result through
 * f.
 */
package com.welredor.queryengine.queries

internal class MapQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val f: (Boolean) -> Boolean,
    private val query: Query<Any?, Any>
) : Query<Any?, Any> {

    override fun result(eff: QueryEffect, m: Any?) = (m).let {
        query.result(eff, m).asBoolean().let(f).asQueryResultType()
    }

}
