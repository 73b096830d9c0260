/*
 * Query contract: lift may turn an event into CRDTState, and interpret maps that state to a
 * QueryResult.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

interface ExternalQuery<P> {

    fun lift(evt: PropertyObject<P>, eff: QueryEffect): CRDTState?

    fun interpret(evt: CRDTState, eff: QueryEffect): QueryResult
}
