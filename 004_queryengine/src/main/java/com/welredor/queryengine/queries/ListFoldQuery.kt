/*
 * Folds a list with the underlying query's monoid, starting at its identity, and evaluates that
 * query on the total; an empty list evaluates the identity.
 */
package com.welredor.queryengine.queries

internal class ListFoldQuery(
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
