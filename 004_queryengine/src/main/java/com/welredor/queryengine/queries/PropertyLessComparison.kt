/*
 * Holds when i is strictly less than n. NaN gives false.
 */
package com.welredor.queryengine.queries

internal object PropertyLessComparison : (Double, Double) -> Boolean {
    override fun invoke(i: Double, n: Double): Boolean =
        i < n
}
