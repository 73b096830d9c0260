/*
 * Passes k the mean of the numbers at path q across the elements at path p that pass f.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class ArrayMeanPredicate(
  private val p: List<String>,
  private val predicates: Predicates<Any>,
  private val f: (Any?) -> Any?,
  private val k: (Any?) -> Any?,
  private val q: List<String>
) : (PropertyObject<Any>) -> Any? {

  override fun invoke(event: PropertyObject<Any>): Any? {
    val arr = event.getProperty(p)?.let { predicates.arrayObjectFilter(it) { o -> f(o) as Boolean } }
    // The empty check keeps 0/0 from producing NaN.
    return if (arr != null && !arr.isEmpty()) {
      // A missing number adds 0.0 but still counts toward the size, so 2, missing, 4 averages to
      // 2.0.
      val sum = arr.fold(0.0) { acc, v -> acc + (predicates.asNumber(v.getProperty(q)) ?: 0.0) }
      k(sum / arr.size)
    } else {
      k(0.0)
    }
  }
}
