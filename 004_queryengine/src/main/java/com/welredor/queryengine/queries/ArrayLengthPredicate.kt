/*
 * Counts the elements at path p that pass filter f and hands the count to k. A missing path or a
 * null filter result counts as 0.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class ArrayLengthPredicate(
  private val p: List<String>,
  private val predicates: Predicates<Any>,
  private val f: (Any?) -> Any,
  private val k: (Any?) -> Any?
) : (PropertyObject<Any>) -> Any? {

  override fun invoke(event: PropertyObject<Any>): Any? {
    val arr = event.getProperty(p)?.let { predicates.arrayFilter(it) { o -> f(o) as Boolean } }
    return arr
      ?.let { k(it.size) }
      ?: k(0)
  }
}
