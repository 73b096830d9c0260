/*
 * Scores one lookalike model from the effect's segments and models, then passes the score through
 * obs; state must be Unit, and a null from obs throws.
 */
package com.welredor.queryengine.queries

internal class LookalikeModelQuery(
    override val queryMonoid: QueryMonoid<Any?>,
    override val delta: QueryDelta<Any?, Any>,
    private val obs: (Any?) -> Any?,
    private val queries: Queries<Any>,
    private val modelId: String
) : Query<Any?, Any> {

    override fun result(eff: QueryEffect, m: Any?) = (m as Unit).let {
        queries.lookalikeModelScore(eff.segmentsArray, eff.lookalikeModels, modelId).let(obs)!!.asQueryResultType()
    }
}
