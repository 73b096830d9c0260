package com.welredor.queryengine.queries

internal class LongPredicateQuery2(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val predicate: (Long) -> Boolean,
) : Query {
  /**
   * Doubles are truncated toward zero, so -1.5 is tested as -1.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    asQueryResultType(predicate((m as Number).toLong()))
}
