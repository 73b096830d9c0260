/*
 * Appends pair-shaped values component by component, each half using its own sub-query's monoid,
 * so the result stays a pair.
 */
package com.welredor.queryengine.queries

internal class AndQueryMonoid(
  override val identity: Any?,
  private val q1: Query<Any?, Any>,
  private val q2: Query<Any?, Any>,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? {
    val (m1, m2) = a as Pair<*, *>
    val (n1, n2) = b as Pair<*, *>
    return (q1.queryMonoid.append(m1, n1)) to (q2.queryMonoid.append(m2, n2))
  }
}
