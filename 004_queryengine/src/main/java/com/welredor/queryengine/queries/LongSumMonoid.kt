/*
 * Adds two numbers after truncating each to Long, so 1.5 + 1.5 gives 2.
 */
package com.welredor.queryengine.queries

internal class LongSumMonoid(
  override val identity: Any?,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? = (a as Number).toLong() + (b as Number).toLong()
}
