package com.welredor.queryengine.queries

internal class MapQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val f: (Boolean) -> Boolean,
    private val query: Query
) : Query {

    /**
     * The state passes unchanged to the inner query; f changes only its Boolean result.
     */
    override fun result(eff: QueryEffect, m: Any?) = (m).let {
        query.result(eff, m).asBoolean().let(f).asQueryResultType()
    }

}
