package com.welredor.queryengine.queries

internal object PredicatesPropertyLess_1 : (Double, Double) -> Boolean {
    /**
     * Same test as PredicatesPropertyLess1: strict, equal or NaN gives false.
     */
    override fun invoke(i: Double, n: Double): Boolean =
        i < n
}
