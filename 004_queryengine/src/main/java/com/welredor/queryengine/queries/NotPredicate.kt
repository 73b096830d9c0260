/*
 * Inverts the result of f, which must be a non-null Boolean for the cast to succeed.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal class NotPredicate(private val f: (Any?) -> Any?) : (Any?) -> Boolean {

  override fun invoke(value: Any?): Boolean {
    return !(f(value) as Boolean)
  }
}
