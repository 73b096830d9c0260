package com.welredor.queryengine.queries

internal object PropertyLessComparison_ : (Double, Double) -> Boolean {
    /**
     * Same test as PropertyLessComparison: strict, equal or NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i < n
}
