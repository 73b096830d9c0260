package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

/**
 * Stateless delta for the third party query: events never produce state.
 */
class ThirdPartyQueryInlinedQueryDelta constructor() : QueryDelta<Unit, Any> {
    /**
     * Returning null means no event ever contributes state to this query.
     */
    override fun lift(
        evt: PropertyObject<Any>,
        eff: QueryEffect
    ): CRDTState? {
        return null
    }

    /**
     * Always Unit, whatever state is passed, including null.
     */
    override fun interpret(s: CRDTState?, eff: QueryEffect): Unit {
        return Unit
    }
}
