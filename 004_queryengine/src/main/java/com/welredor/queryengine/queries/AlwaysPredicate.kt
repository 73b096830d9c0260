/*
 * Predicate that accepts every value, including null, by always returning true.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal object AlwaysPredicate : (Any?) -> Boolean {
  override fun invoke(value: Any?): Boolean {
    return true
  }
}
