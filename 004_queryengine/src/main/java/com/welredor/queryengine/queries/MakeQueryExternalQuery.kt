/*
 * Adapts queries to ExternalQuery. lift uses liftQuery's delta. interpret runs interpretQuery's
 * delta on the state, then hands that value and the effect to result.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

internal class MakeQueryExternalQuery(
    private val liftQuery: Query<Any?, Any>,
    private val result: (QueryEffect, Any?) -> QueryResult,
    private val interpretQuery: Query<Any?, Any>
) : ExternalQuery<Any> {

    override fun lift(evt: PropertyObject<Any>, eff: QueryEffect) = liftQuery.delta.lift(evt, eff)

    override fun interpret(evt: CRDTState, eff: QueryEffect) =
        result(eff, interpretQuery.delta.interpret(evt, eff))

}
