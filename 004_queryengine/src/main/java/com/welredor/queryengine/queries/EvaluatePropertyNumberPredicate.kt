/*
 * Reads the property at propertyPath, converts it with asNumber and calls block(property, n). A
 * null event, a null value or a failed conversion gives false.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class EvaluatePropertyNumberPredicate(
  private val propertyPath: List<String>,
  private val predicates: Predicates<Any>,
  private val block: (Double, Double) -> Boolean,
  private val n: Number
) : (PropertyObject<Any>?) -> Boolean {

  override fun invoke(e: PropertyObject<Any>?): Boolean {
    return e
      ?.let { it.getProperty_(propertyPath)?.let { predicates.asNumber(it)?.let { block(it, n.toDouble()) } } }
      ?: false
  }
}
