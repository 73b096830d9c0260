/*
 * Stateless query. The Unit state is ignored and every result comes from
 * queries.activateThirdParty, called with the stored provider, segment, targeting flag and
 * activation id.
 */
package com.welredor.queryengine.queries

/**
 * Stateless query that delegates to a third party activation to get the result.
 */
class ThirdPartyQueryInlinedQuery constructor(

    override val queryMonoid: QueryMonoid<Unit>,
    override val delta: QueryDelta<Unit, Unit>,
    private val queries: Queries<Any>,
    private val dataProvider: String,
    private val segment: String,
    private val negativelyTargeted: Boolean,
    private val activationId: String
) : Query<Unit, Unit> {

    override fun result(eff: QueryEffect, m: Unit): QueryResultType {
        // This method keeps no result, so each call invokes activateThirdParty again. The returned
        // value must be a Number or Boolean or the conversion throws.
        return queries
            .activateThirdParty(
                eff,
                dataProvider,
                segment,
                negativelyTargeted,
                activationId
            )
            .asQueryResultType()
    }
}
