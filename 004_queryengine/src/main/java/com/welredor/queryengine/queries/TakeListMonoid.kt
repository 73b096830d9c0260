/*
 * Tops up the first list from the second until it holds n items; with n of 3, [1] and [2,3,4] give
 * [1,2,3].
 */
package com.welredor.queryengine.queries

internal class TakeListMonoid(
  override val identity: Any?,
  private val n: Number,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? {
    val n2 = n.toInt()
    a as List<*>
    b as List<*>
    return if (n2 > a.size) {
      a + b.take(n2 - a.size)
    } else a
  }
}
