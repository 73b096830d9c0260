/*
 * Answers a first-party segment check through queries.isInThirdParty with the "1p" tag; the state
 * must be Unit, or the cast throws.
 */
package com.welredor.queryengine.queries

internal class FirstPartyQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val queries: Queries<Any>,
    private val segment: String
) : Query<Any?, Any> {

    override fun result(eff: QueryEffect, m: Any?) = (m as Unit).let {
        queries.isInThirdParty(eff,"1p", segment).asQueryResultType()
    }

}
