package com.welredor.queryengine.queries

/**
 * Query states combine through append, starting from identity.
 */
interface QueryMonoid<S> {
    val identity: S

    fun append(a: S, b: S): S
}
