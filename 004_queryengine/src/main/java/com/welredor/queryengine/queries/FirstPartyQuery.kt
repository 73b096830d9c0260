package com.welredor.queryengine.queries

internal class FirstPartyQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val queries: Queries,
    private val segment: String
) : Query {

    /**
     * The state must be Unit; any other value throws a ClassCastException.
     */
    override fun result(eff: QueryEffect, m: Any?) = (m as Unit).let {
        queries.isInThirdParty(eff,"1p", segment).asQueryResultType()
    }

}
