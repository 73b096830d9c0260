package com.welredor.queryengine.queries

internal object PropertyGreaterEqualComparison_ : (Double, Double) -> Boolean {
    /**
     * Same test as PropertyGreaterEqualComparison: i >= n, NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i >= n
}
