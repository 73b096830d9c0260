package com.welredor.queryengine.queries

internal object PropertyLessEqualComparison_ : (Double, Double) -> Boolean {
    /**
     * Same test as PropertyLessEqualComparison: i <= n, NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i <= n
}
