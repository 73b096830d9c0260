/*
 * Adapts two function values into an ExternalQuery, passing lift and interpret through to them
 * unchanged, so a query can be built from lambdas.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

internal class ExternalQueryImpl(
  private val liftFn: (PropertyObject<Any>, QueryEffect) -> CRDTState?,
  private val interpretFn: (CRDTState, QueryEffect) -> QueryResult,
) : ExternalQuery<Any> {
  override fun lift(evt: PropertyObject<Any>, eff: QueryEffect): CRDTState? =
    liftFn(evt, eff)

  override fun interpret(evt: CRDTState, eff: QueryEffect) =
    interpretFn(evt, eff)
}
