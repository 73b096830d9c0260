/*
 * Concatenates two lists and keeps the last n items: [1,2] and [3] with n of 2 give [2,3].
 */
package com.welredor.queryengine.queries

internal class TakeLastListMonoid(
  override val identity: Any?,
  private val n: Number,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? {
    return (((a as List<*>) + b as List<*>).takeLast(n.toInt()))
  }
}
