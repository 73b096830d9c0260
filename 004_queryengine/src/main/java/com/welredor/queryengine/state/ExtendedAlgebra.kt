/*
 * Models a result that is absent, failed or present: Null, an Error carrying a message, or a
 * wrapped Value. Single results are transformed with map. Pairs are merged with map2 or flatMap2,
 * where Null and Error are settled before the combining function runs and the Combination mode
 * changes how they are settled. Two comparators place Null and Error at opposite ends, with Values
 * ordered between them.
 */
package com.welredor.queryengine.state

import java.util.Comparator

sealed interface ExtendedAlgebra<out A> {

    object Null : ExtendedAlgebra<Nothing>

    data class Value<A>(val v: A) : ExtendedAlgebra<A>

    data class Error(val error: String) : ExtendedAlgebra<Nothing>

    /**
     * Returns null for both Null and Error, so a caller cannot tell those two apart from this
     * result alone.
     */
    fun value(): A? = if (this is Value) v else null

    fun <B> map(f: (A) -> B): ExtendedAlgebra<B> = when (this) {
        is Null -> this
        is Error -> this
        is Value -> Value(f(v))
    }

    companion object {
        fun <A> create(a: A?): ExtendedAlgebra<A> =
            if (a == null) Null else Value(a)

        fun <A> map2(
            c: Combination,
            a: ExtendedAlgebra<A>,
            b: ExtendedAlgebra<A>,
            f: (A, A) -> A
        ): ExtendedAlgebra<A> = flatMap2(c, a, b) { valA, valB -> Value(f(valA, valB)) }

        fun <A> flatMap2(
            c: Combination,
            a: ExtendedAlgebra<A>,
            b: ExtendedAlgebra<A>,
            f: (A, A) -> ExtendedAlgebra<A>
        ): ExtendedAlgebra<A> {
            // Outside Delta, a Null on one side yields the other side, and a Value paired with an
            // Error yields the Error. Two Errors keep the lexicographically greater message, for
            // example "b" over "a".
            return when {
                c == Combination.Delta && a is Error && b is Error && a.error > b.error -> a
                c == Combination.Delta && a is Error && b is Error && a.error < b.error -> Null
                // In Delta mode, a Null right side returns the left side unchanged, and a Null
                // left side yields Null before the default rules are reached.
                c == Combination.Delta && b is Null -> a
                c == Combination.Delta && a is Null -> Null
                else -> when (a) {
                    is Value -> when (b) {
                        is Value -> f(a.v, b.v)
                        is Null -> a
                        is Error -> b
                    }
                    is Null -> b
                    is Error -> when (b) {
                        is Error -> Error(maxOf(a.error, b.error))
                        else -> a
                    }
                }
            }
        }

        fun <A : Comparable<A>> comparator(): Comparator<ExtendedAlgebra<A>> =
            Comparator<ExtendedAlgebra<A>> { a, b ->
                when {
                    // Null sorts first, Error sorts last, and Values in between follow their
                    // natural order.
                    a is Null && b is Null -> 0
                    a is Null -> -1
                    b is Null -> 1
                    a is Error && b is Error -> a.error.compareTo(b.error)
                    a is Error -> 1
                    b is Error -> -1
                    a is Value && b is Value -> a.v.compareTo(b.v)
                    else -> 0
                }
            }

        /**
         * Comparator where null comes last rather than first
         */
        fun <A : Comparable<A>> nullsHighComparator(): Comparator<ExtendedAlgebra<A>> =
            Comparator<ExtendedAlgebra<A>> { a, b ->
                when {
                    a is Null && b is Null -> 0
                    a is Null -> 1
                    b is Null -> -1
                    a is Error && b is Error -> a.error.compareTo(b.error)
                    a is Error -> -1
                    b is Error -> 1
                    a is Value && b is Value -> a.v.compareTo(b.v)
                    else -> 0
                }
            }
    }

}
