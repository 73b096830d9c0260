/*
 * Combines two maps with merge; both arguments must be maps.
 */
package com.welredor.queryengine.queries

internal class MapMergeMonoid(
  override val identity: Any?,
) : QueryMonoid<Any?> {
  override fun append(a: Any?, b: Any?): Any =
    merge(a as Map<Any?, Any?>, b as Map<Any?, Any?>)
}
