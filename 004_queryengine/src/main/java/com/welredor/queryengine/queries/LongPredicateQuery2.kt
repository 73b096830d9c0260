/*
 * Converts the value to a Long, so 2.9 is tested as 2, then maps the predicate's answer to a
 * result type.
 */
package com.welredor.queryengine.queries

internal class LongPredicateQuery2(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val predicate: (Long) -> Boolean,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    predicate((m as Number).toLong()).asQueryResultType()
}
