package com.welredor.queryengine.queries

internal class NumberPredicateQuery(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val predicate: (Number) -> Boolean,
) : Query {
  /**
   * m is passed as is, so the predicate sees whichever Number subtype arrived.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    asQueryResultType(predicate(m as Number))
}
