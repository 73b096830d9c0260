package com.welredor.queryengine.queries

internal object PredicatesPropertyLessEqual_1 : (Double, Double) -> Boolean {
    /**
     * Same test as PredicatesPropertyLessEqual1: i <= n, NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i <= n
}
