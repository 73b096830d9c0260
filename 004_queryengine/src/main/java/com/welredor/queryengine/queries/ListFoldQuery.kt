package com.welredor.queryengine.queries

internal class ListFoldQuery(
  override val queryMonoid: QueryMonoid,
  override val delta: QueryDelta,
  private val underlyingQuery: Query,
) : Query {
  /**
   * Folds the list with the underlying monoid; an empty list yields its identity.
   */
  override fun result(eff: QueryEffect, m: Any?): QueryResultType =
    underlyingQuery.result(
      eff,
      (m as List<*>).fold(underlyingQuery.queryMonoid.identity) { a, b ->
        underlyingQuery.queryMonoid.append(a, b)
      },
    )
}
