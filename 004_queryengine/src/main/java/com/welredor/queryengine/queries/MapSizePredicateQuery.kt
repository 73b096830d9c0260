package com.welredor.queryengine.queries

internal class MapSizePredicateQuery(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val predicate: (Int) -> Boolean,
) : Query {
  /**
   * Only the entry count is tested; keys and values are ignored.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    asQueryResultType(predicate((m as Map<*, *>).size))
}
