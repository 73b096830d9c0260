/*
 * A stateless delta: lift never produces state for any event, and interpret always yields Unit, so
 * nothing accumulates.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

internal class FirstPartyQueryDelta : QueryDelta<Any?, Any> {

    override fun lift(evt: PropertyObject<Any>, eff: QueryEffect): CRDTState? = (null)

    override fun interpret(s: CRDTState?, eff: QueryEffect) = (Unit)
}
