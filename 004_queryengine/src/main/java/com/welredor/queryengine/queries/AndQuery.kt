/*
 * Splits a pair-shaped monoid value, hands each half to its own sub-query, and joins the two
 * results with and.
 */
package com.welredor.queryengine.queries

internal class AndQuery(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val q1: Query<Any?, Any>,
  private val q2: Query<Any?, Any>,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType {
    val (m1, m2) = m as Pair<*, *>
    return q1.result(eff, m1) and q2.result(eff, m2)
  }
}
