/*
 * Reduces a list to one value using the underlying query's monoid from its identity, then asks
 * that query for the result; an empty list tests the identity.
 */
package com.welredor.queryengine.queries

internal class ListFoldQuery2(
  override val queryMonoid: QueryMonoid<Any?>,
  override val delta: QueryDelta<Any?, Any>,
  private val underlyingQuery: Query<Any?, Any>,
) : Query<Any?, Any> {
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    underlyingQuery.result(
      eff,
      (m as List<*>).fold(underlyingQuery.queryMonoid.identity) { a, b ->
        underlyingQuery.queryMonoid.append(a, b)
      },
    )
}
