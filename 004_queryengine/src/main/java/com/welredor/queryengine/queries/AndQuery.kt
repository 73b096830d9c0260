package com.welredor.queryengine.queries

internal class AndQuery(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val q1: Query,
  private val q2: Query,
) : Query {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType {
    // m must pair q1's value first and q2's value second.
    val (m1, m2) = m as Pair<*, *>
    return q1.result(eff, m1) and q2.result(eff, m2)
  }
}
