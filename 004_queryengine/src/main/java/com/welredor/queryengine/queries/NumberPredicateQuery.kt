/*
 * Passes the monoid value, cast to Number without conversion, to the predicate and wraps its
 * answer as a result type.
 */
package com.welredor.queryengine.queries

internal class NumberPredicateQuery(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val predicate: (Number) -> Boolean,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    predicate(m as Number).asQueryResultType()
}
