/*
 * Builds a monoid from a given identity and an append function, appendFn.
 */
package com.welredor.queryengine.queries

internal class SimpleQueryMonoid(
    override val identity: Any?,
    private val appendFn: (Any?, Any?) -> Any?
) : QueryMonoid<Any?> {

    override fun append(a: Any?, b: Any?) = appendFn(a, b)
}
