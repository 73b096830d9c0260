/*
 * Returns true when the value at propertyPath satisfies at least one predicate; a null object, a
 * null value or an empty predicate list gives false.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

@Suppress("UNCHECKED_CAST")
internal class AnyPredicate(
  private val propertyPath: List<String>,
  private val predicates: List<(Any?) -> Boolean>
) : (PropertyObject<Any>?) -> Boolean {

  override fun invoke(obj: PropertyObject<Any>?): Boolean {
    return obj?.getProperty_(propertyPath)?.let { it -> predicates.any { p -> p(it) } } ?: false
  }
}
