package com.welredor.queryengine.queries

internal object PropertyGreaterComparison_ : (Double, Double) -> Boolean {
    /**
     * Same test as PropertyGreaterComparison: strict, equal or NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i > n
}
