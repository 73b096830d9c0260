/*
 * Multiplies the accumulator by the next number, so a fold that starts from 1.0 gives the plain
 * product.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal object ArrayProductFunction : (Double, Double) -> Double {

  override fun invoke(a: Double, b: Double): Double {
    return a * b
  }
}
