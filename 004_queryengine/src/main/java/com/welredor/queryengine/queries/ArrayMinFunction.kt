/*
 * Returns the smaller of two doubles, and its type fits the fold step r of ArrayFunctionPredicate.
 */
package com.welredor.queryengine.queries

import kotlin.math.min

@Suppress("UNCHECKED_CAST")
internal object ArrayMinFunction : (Double, Double) -> Double {

  override fun invoke(a: Double, b: Double): Double {
    return min(a, b)
  }
}
