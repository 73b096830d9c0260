/*
 * Appends pair states componentwise with each subquery's own monoid, matching OrQuery's pair
 * layout; a non-Pair argument throws.
 */
package com.welredor.queryengine.queries

internal class OrQueryMonoid(
    override val identity: Any?,
    private val q1: Query<Any?, Any>,
    private val q2: Query<Any?, Any>
) : QueryMonoid<Any?> {

    override fun append(a: Any?, b: Any?) = (a as Pair<Any?, Any?>).let { (a1, a2) ->
        (b as Pair<Any?, Any?>).let { (b1, b2) ->
            q1.queryMonoid.append(a1, b1) to q2.queryMonoid.append(a2, b2)
        }
    }
}
