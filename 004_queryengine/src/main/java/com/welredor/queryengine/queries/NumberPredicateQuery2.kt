/*
 * Tests the raw Number value with the predicate; a value that is not a Number fails the cast with
 * an exception.
 */
package com.welredor.queryengine.queries

internal class NumberPredicateQuery2(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val predicate: (Number) -> Boolean,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    predicate(m as Number).asQueryResultType()
}
