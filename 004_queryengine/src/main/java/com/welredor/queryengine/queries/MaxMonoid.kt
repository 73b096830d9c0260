/*
 * Keeps the larger of two numbers, always returned as a Double.
 */
package com.welredor.queryengine.queries

import kotlin.math.max

internal class MaxMonoid(
  override val identity: Any?,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any? = max((a as Number).toDouble(), (b as Number).toDouble())
}
