package com.welredor.queryengine.queries

internal class NumberPredicateQuery2(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val predicate: (Number) -> Boolean,
) : Query {
  /**
   * m must be a Number; any other value throws ClassCastException.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    asQueryResultType(predicate(m as Number))
}
