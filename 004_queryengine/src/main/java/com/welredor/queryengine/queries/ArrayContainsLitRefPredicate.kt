/*
 * Matches an element whose asString form equals value, so a null string form never matches.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal class ArrayContainsLitRefPredicate(
  private val predicates: Predicates<Any>,
  private val value: String
) : (Any?) -> Boolean {

  override fun invoke(el: Any?): Boolean {
    return predicates.asString(el) == value
  }
}
