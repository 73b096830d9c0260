/*
 * Returns the larger of two doubles, and its type fits the fold step r of ArrayFunctionPredicate.
 */
package com.welredor.queryengine.queries

import kotlin.math.max

@Suppress("UNCHECKED_CAST")
internal object ArrayMaxFunction : (Double, Double) -> Double {

  override fun invoke(a: Double, b: Double): Double {
    return max(a, b)
  }
}
