package com.welredor.queryengine.queries

internal class LookalikeModelQuery(
    override val queryMonoid: QueryMonoid,
    override val delta: QueryDelta,
    private val obs: (Any?) -> Any?,
    private val queries: Queries,
    private val modelId: String
) : Query {

    /**
     * The state carries nothing; the score comes from the effect and then passes through obs.
     */
    override fun result(eff: QueryEffect, m: Any?) = (m as Unit).let {
        Queries.`lookalikeModelQuery$score`(queries, modelId, eff).let(obs).asQueryResultType()
    }
}
