/*
 * Turns the monoid value into a Long, dropping any fraction, and reports whether the predicate
 * accepts it.
 */
package com.welredor.queryengine.queries

internal class LongPredicateQuery(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val predicate: (Long) -> Boolean,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    predicate((m as Number).toLong()).asQueryResultType()
}
