/*
 * Tests, ignoring case, whether sub occurs in the asString form of p. A null sub or a null string
 * gives false.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal class IsSubstringPredicate(
  private val sub: String?,
  private val predicates: Predicates<Any>
) : (Any?) -> Boolean {

  override fun invoke(p: Any?): Boolean {
    return sub?.let { v1 -> predicates.asString(p)?.contains(v1, true) } ?: false
  }
}
