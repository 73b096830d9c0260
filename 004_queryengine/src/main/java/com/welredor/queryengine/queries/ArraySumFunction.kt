/*
 * Adds two doubles, so a fold that starts from 0.0 yields the plain sum.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal object ArraySumFunction : (Double, Double) -> Double {

  override fun invoke(a: Double, b: Double): Double {
    return a + b
  }
}
