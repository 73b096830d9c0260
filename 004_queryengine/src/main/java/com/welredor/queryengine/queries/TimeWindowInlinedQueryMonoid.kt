package com.welredor.queryengine.queries

/**
 * Build a query which operates on a time window.
 */
class TimeWindowInlinedQueryMonoid<T> constructor(
    override val identity: Queries.TimeWindowMonoidState<T>,
    private val underlyingQuery: Query<T, *>
) : QueryMonoid<Queries.TimeWindowMonoidState<T>> {

    override fun append(
        a: Queries.TimeWindowMonoidState<T>,
        b: Queries.TimeWindowMonoidState<T>
    ): Queries.TimeWindowMonoidState<T> {
        val b1 = b
        val a1 = a

        // The merged window starts at the later of the two starts. When neither has a start,
        // Long.MIN_VALUE keeps every bucket and is stored in place of null.
        val n = when {
            a1.n == null && b1.n == null -> Long.MIN_VALUE
            a1.n == null && b1.n != null -> b1.n!!
            a1.n != null && b1.n == null -> a1.n!!
            a1.n != null && b1.n != null -> Math.max(a1.n!!, b1.n!!)
            else -> Long.MIN_VALUE
        }

        return Queries.TimeWindowMonoidState(
            n,
            (
                a1.m.keys.filterTo(LinkedHashSet()) { it >= n } +
                    b1.m.keys.filterTo(LinkedHashSet()) { it >= n }
                ).fold(LinkedHashMap<Long, T>()) { ab, k ->
                val agg = underlyingQuery.queryMonoid.append(a1.m[k] ?: underlyingQuery.queryMonoid.identity, b1.m[k] ?: underlyingQuery.queryMonoid.identity)
                // Buckets that merge to the identity are left out, so empty buckets never
                // accumulate.
                if (agg != underlyingQuery.queryMonoid.identity) ab[k] = agg
                ab
            }
        )
    }
}
