/*
 * Holds when i is strictly greater than n. NaN gives false.
 */
package com.welredor.queryengine.queries

internal object PropertyGreaterComparison : (Double, Double) -> Boolean {
    override fun invoke(i: Double, n: Double): Boolean =
        i > n
}
