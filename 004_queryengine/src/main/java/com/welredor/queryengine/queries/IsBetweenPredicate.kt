/*
 * Inclusive range test that is true when a <= n <= b, so an n equal to either bound passes.
 */
package com.welredor.queryengine.queries

internal class IsBetweenPredicate(
  private val a: Comparable<Any?>,
  private val b: Comparable<Any?>
) : (Comparable<Any?>) -> Boolean {

  override fun invoke(n: Comparable<Any?>): Boolean {
    return (0 <= n.compareTo(a)) && (n.compareTo(b) <= 0)
  }
}
