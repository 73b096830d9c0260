/*
 * Combines two tuples of ExtendedAlgebra<Num> under a PrimitiveOperation in three ways, and merges
 * two possibly-null values. Append accumulates by summing or multiplying position by position.
 * Join takes the position-wise maximum for both Add and Mul. Delta keeps the left tuple or
 * position only where it ranks above the right, and otherwise yields Null. maybeTraverse decides
 * which side survives when one is absent, and calls fn only when both sides are present.
 */
package com.welredor.queryengine.state

sealed interface Combination {
    fun operation(
        op: PrimitiveOperation,
        tupA: List<ExtendedAlgebra<Num>>,
        tupB: List<ExtendedAlgebra<Num>>
    ): List<ExtendedAlgebra<Num>>

    fun <A> maybeTraverse(a: A?, b: A?, fn: (A, A) -> A?): A?

    object Append : Combination {
        // Add and Mul combine each position through map2 and cap the result at op.bound when one
        // is set, so 7 + 5 with bound 10 gives 10. Because zip stops at the shorter tuple, extra
        // entries are dropped. Max and Min return one whole tuple and do not mix positions.
        override fun operation(
            op: PrimitiveOperation,
            tupA: List<ExtendedAlgebra<Num>>,
            tupB: List<ExtendedAlgebra<Num>>
        ): List<ExtendedAlgebra<Num>> =
            when (op) {
                is PrimitiveOperation.Add ->
                    tupA.zip(tupB).map { (a, b) ->
                        ExtendedAlgebra.map2(this, a, b) { valA, valB ->
                            op.bound?.let { minOf(valA + valB, it) } ?: (valA + valB)
                        }
                    }
                is PrimitiveOperation.Mul ->
                    tupA.zip(tupB).map { (a, b) ->
                        ExtendedAlgebra.map2(this, a, b) { valA, valB ->
                            op.bound?.let { minOf(valA * valB, it) } ?: (valA * valB)
                        }
                    }
                is PrimitiveOperation.Max -> maxOf(tupA, tupB, listComparator(ExtendedAlgebra.comparator<Num>()))
                is PrimitiveOperation.Min -> minOf(tupA, tupB, listComparator(ExtendedAlgebra.nullsHighComparator()))
            }

        // A missing side passes the other side through unchanged.
        override fun <A> maybeTraverse(a: A?, b: A?, fn: (A, A) -> A?): A? =
            when {
                b == null -> a
                a == null -> b
                else -> fn(a, b)
            }
    }

    object Join : Combination {
        /**
         * Add and Mul give the same result here: each position becomes the larger value, capped at
         * op.bound. For example, 7 and 5 with bound 6 give 6.
         */
        override fun operation(
            op: PrimitiveOperation,
            tupA: List<ExtendedAlgebra<Num>>,
            tupB: List<ExtendedAlgebra<Num>>
        ): List<ExtendedAlgebra<Num>> =
            when (op) {
                is PrimitiveOperation.Add ->
                    tupA.zip(tupB).map { (a, b) ->
                        ExtendedAlgebra.map2(this, a, b) { valA, valB ->
                            op.bound?.let { minOf(it, maxOf(valA, valB)) } ?: maxOf(valA, valB)
                        }
                    }
                is PrimitiveOperation.Mul ->
                    tupA.zip(tupB).map { (a, b) ->
                        ExtendedAlgebra.map2(this, a, b) { valA, valB ->
                            op.bound?.let { minOf(it, maxOf(valA, valB)) } ?: maxOf(valA, valB)
                        }
                    }
                is PrimitiveOperation.Max -> maxOf(tupA, tupB, listComparator(ExtendedAlgebra.comparator<Num>()))
                is PrimitiveOperation.Min -> minOf(tupA, tupB, listComparator(ExtendedAlgebra.nullsHighComparator()))
            }

        override fun <A> maybeTraverse(a: A?, b: A?, fn: (A, A) -> A?): A? =
            when {
                b == null -> a
                a == null -> b
                else -> fn(a, b)
            }
    }

    object Delta : Combination {
        override fun operation(
            op: PrimitiveOperation,
            tupA: List<ExtendedAlgebra<Num>>,
            tupB: List<ExtendedAlgebra<Num>>
        ): List<ExtendedAlgebra<Num>> =
            when (op) {
                is PrimitiveOperation.Min -> {
                    // The comparison is strict, so equal tuples take the else branch and yield all
                    // Nulls, one for each entry of tupB.
                    if (listComparator(ExtendedAlgebra.comparator<Num>()).compare(tupA, tupB) < 0) {
                        tupA
                    } else {
                        tupB.map { ExtendedAlgebra.Null }
                    }
                }
                is PrimitiveOperation.Max -> {
                    if (listComparator(ExtendedAlgebra.comparator<Num>()).compare(tupA, tupB) > 0) {
                        tupA
                    } else {
                        tupB.map { ExtendedAlgebra.Null }
                    }
                }
                is PrimitiveOperation.Bounded -> {
                    // Worked case with bound 5: a = 8 is clamped to 5. Against b = 3 it stays 5,
                    // but against b = 5 it becomes Null, because a tie is not greater.
                    tupA.zip(tupB).map { (a, b) ->
                        // Clamp the left value to the bound before comparing
                        val aBounded = if (op.bound != null && a.value() != null) {
                            ExtendedAlgebra.Value(minOf(a.value()!!, op.bound!!))
                        } else {
                            // This branch is taken when there is no bound or a has no value, so a
                            // is compared without clamping.
                            a
                        }

                        if (ExtendedAlgebra.comparator<Num>().compare(aBounded, b) > 0) {
                            aBounded
                        } else {
                            ExtendedAlgebra.Null
                        }
                    }
                }
            }

        override fun <A> maybeTraverse(a: A?, b: A?, fn: (A, A) -> A?): A? =
            when {
                b == null -> a
                // Unlike in Append and Join, a missing left side gives null even when b is
                // present. A missing right side still passes a through.
                a == null -> null
                else -> fn(a, b)
            }
    }
}
