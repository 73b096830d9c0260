package com.welredor.queryengine.queries

internal class MapMergeMonoid(
  override val identity: Any?,
) : QueryMonoid {
  /**
   * Operands that are not maps throw ClassCastException before merging.
   */
  override fun append(a: Any?, b: Any?): Any =
    merge(a as Map<*, *>, b as Map<*, *>)
}
