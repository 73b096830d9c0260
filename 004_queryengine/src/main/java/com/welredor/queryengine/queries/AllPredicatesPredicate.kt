/*
 * Tests the value at propertyPath against every predicate, and returns true only if all of them
 * accept it.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

@Suppress("UNCHECKED_CAST")
internal class AllPredicatesPredicate(
  private val propertyPath: List<String>,
  private val predicates: List<(Any?) -> Boolean>
) : (PropertyObject<Any>?) -> Boolean {

  override fun invoke(obj: PropertyObject<Any>?): Boolean {
    val value = obj
      ?.let { it.getProperty_(propertyPath) }
      ?.let { it -> predicates.all { p -> p(it) } }

    // A null object or a null property value gives false, while an empty predicates list gives
    // true.
    return value ?: false
  }
}
