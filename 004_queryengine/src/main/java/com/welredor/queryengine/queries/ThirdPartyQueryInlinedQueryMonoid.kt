package com.welredor.queryengine.queries

/**
 * Stateless monoid for the third party query.
 */
class ThirdPartyQueryInlinedQueryMonoid constructor(

    override val identity: Unit
) : QueryMonoid<Unit> {
    /**
     * Unit has one value, so merging has nothing to combine.
     */
    override fun append(a: Unit, b: Unit): Unit {
        return Unit
    }
}
