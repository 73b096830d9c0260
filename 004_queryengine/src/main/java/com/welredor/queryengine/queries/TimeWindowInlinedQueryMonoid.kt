/*
 * Merges two windowed states by keeping the later marker n and appending same-key buckets with the
 * underlying monoid.
 */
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
        // n is the larger value, or whichever one is set, so 3 and 5 give 5. When both are null it
        // is Long.MIN_VALUE, which filters no bucket.
        val n = when {
            a.n == null && b.n == null -> Long.MIN_VALUE
            a.n == null && b.n != null -> b.n!!
            a.n != null && b.n == null -> a.n!!
            a.n != null && b.n != null -> Math.max(a.n!!, b.n!!)
            else -> Long.MIN_VALUE
        }

        // Keys below n are dropped on both sides, and a key found on one side only is appended
        // with the identity.
        return Queries.TimeWindowMonoidState(
            n,
            (
                a.m.keys.filterTo(LinkedHashSet()) { it >= n } +
                    b.m.keys.filterTo(LinkedHashSet()) { it >= n }
                ).fold(LinkedHashMap<Long, T>()) { ab, k ->
                val agg = underlyingQuery.queryMonoid.append(a.m[k] ?: underlyingQuery.queryMonoid.identity, b.m[k] ?: underlyingQuery.queryMonoid.identity)
                // Buckets that merge back to the identity are left out, which keeps the map
                // sparse.
                if (agg != underlyingQuery.queryMonoid.identity) ab[k] = agg
                ab
            }
        )
    }
}
