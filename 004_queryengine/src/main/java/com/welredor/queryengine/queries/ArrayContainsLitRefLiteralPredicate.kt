/*
 * Matches an element whose string form from predicates.asString equals literal exactly, case
 * included.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal class ArrayContainsLitRefLiteralPredicate(
  private val predicates: Predicates<Any>,
  private val literal: String
) : (Any?) -> Boolean {

  override fun invoke(el: Any?): Boolean {
    return predicates.asString(el) == literal
  }
}
