package com.welredor.queryengine.queries

internal object PredicatesPropertyGreater_1 : (Double, Double) -> Boolean {
    /**
     * Same test as PredicatesPropertyGreater1: strict, equal or NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i > n
}
