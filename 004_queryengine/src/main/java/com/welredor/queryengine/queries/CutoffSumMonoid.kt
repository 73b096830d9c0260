/*
 * Sums two numbers as longs, capped at cutoff: 7 + 5 with cutoff 10 gives 10.
 */
package com.welredor.queryengine.queries

import kotlin.math.min

internal class CutoffSumMonoid(
  override val identity: Any?,
  private val cutoff: Long,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? =
    min((a as Number).toLong() + (b as Number).toLong(), cutoff)
}
