/*
 * Combines two Unit states into Unit; any non-Unit argument makes the cast throw.
 */
package com.welredor.queryengine.queries

internal class FirstPartyQueryMonoid(
    override val identity: Any?
) : QueryMonoid<Any?> {

    override fun append(a: Any?, b: Any?) = (b as Unit).let {
        (a as Unit).let { Unit }
    }

}
