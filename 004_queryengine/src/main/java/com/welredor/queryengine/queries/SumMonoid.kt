/*
 * Adds two numbers as Doubles, so 1 and 2 give 3.0.
 */
package com.welredor.queryengine.queries

internal class SumMonoid(
  override val identity: Any?,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? = (a as Number).toDouble() + (b as Number).toDouble()
}
