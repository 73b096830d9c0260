package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTState

/**
 * A delta applied to a query state: values are lifted from an event into a CRDT state,
 * which is then interpreted into the monoid state of the query.
 */
interface QueryDelta<MonoidState, P> {
    /**
     * Lift some values into something that can be used by the interpreter to then merge into the query state
     */
    fun lift(evt: PropertyObject<P>, eff: com.welredor.queryengine.queries.QueryEffect): CRDTState?

    /**
     * Interpret the lifted value, using the interpreter to add/merge values into the query state
     */
    fun interpret(s: CRDTState?, eff: com.welredor.queryengine.queries.QueryEffect): MonoidState
}
