/*
 * Holds when i is at least n. NaN on either side gives false.
 */
package com.welredor.queryengine.queries

internal object PropertyGreaterEqualComparison : (Double, Double) -> Boolean {
    override fun invoke(i: Double, n: Double): Boolean =
        i >= n
}
