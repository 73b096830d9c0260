package com.welredor.queryengine.queries

internal object PredicatesPropertyGreaterEqual_1 : (Double, Double) -> Boolean {
    /**
     * Same test as PredicatesPropertyGreaterEqual1: i >= n, NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i >= n
}
