package com.welredor.queryengine.queries

/**
 * delta turns events into states, queryMonoid merges those states starting from identity, and
 * result reads the merged state.
 */
interface Query<MonoidState, P> {

    /**
     * Monoid of query states.
     * The monoid operates over the local world state as seen by the client.
     *
     * - `append` Should combine two query states this must never be inconsistent with the global definition of query but is allowed to result in less data, for example because of the definition of user or local time.
     * - `identity` seed for the above
     */
    val queryMonoid: QueryMonoid<MonoidState>

    /**
     * Converts a (global) Monoid state into a client result.
     */
    fun result(eff: QueryEffect, m: MonoidState): QueryResultType

    /**
     * Converts an event into a local delta on the Monoid State
     */
    val delta: QueryDelta<MonoidState, P>
}
