package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

/**
 * Returns k of the fold; a missing array or null filter result gives k(initial). With a sum and
 * initial 0, values 2, missing, 3 give k(5.0).
 */
internal class ArrayFunctionPredicate(
  private val p: List<String>,
  private val predicates: Predicates<Any>,
  private val f: (Any?) -> Any?,
  private val initial: Double,
  private val k: (Any?) -> Any?,
  private val r: (Double, Double) -> Double,
  private val q: List<String>
) : (PropertyObject<Any>) -> Any? {

  override fun invoke(event: PropertyObject<Any>): Any? {
    // Folds the number at path q of each filtered element with r; a missing number counts as initial
    return event.getProperty(p)
      ?.let { it -> predicates.arrayObjectFilter(it) { o -> f(o) as Boolean }?.fold(initial) { acc, v -> r(acc, v.getProperty(q)?.let { predicates.asNumber(it) } ?: initial) }?.let { v -> k(v) } }
      ?: k(initial)
  }
}
