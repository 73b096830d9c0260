/*
 * Tests the predicate against the number of entries in the map value, so an empty map is tested
 * with 0.
 */
package com.welredor.queryengine.queries

internal class MapSizePredicateQuery(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val predicate: (Int) -> Boolean,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    predicate((m as Map<*, *>).size).asQueryResultType()
}
