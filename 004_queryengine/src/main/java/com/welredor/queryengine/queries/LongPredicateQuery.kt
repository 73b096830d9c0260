package com.welredor.queryengine.queries

internal class LongPredicateQuery(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val predicate: (Long) -> Boolean,
) : Query {
  /**
   * The value is truncated to Long first, so 2.9 is tested as 2.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    asQueryResultType(predicate((m as Number).toLong()))
}
