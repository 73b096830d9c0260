/*
 * Delta that turns events into time-bucketed CRDT state and reads that state back. Per-event
 * lifting goes to underlyingQuery and per-bucket interpretation goes to underlyingQueryOther. lift
 * places the event by its timestamp through Queries.timeWindowLift, and interpret drops buckets
 * older than the window set by tOther and wOther.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTGroup
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.StateNode
import com.welredor.queryengine.state.StatePayload

/**
 * Build a query which operates on a time window.
 */
class TimeWindowInlinedQueryDelta<T, P> constructor(
    private val underlyingQuery: Query<T, P>,
    private val queries: Queries<Any>,
    private val t: Number,
    private val w: Double,
    private val tOther: Number,
    private val wOther: Double,
    private val underlyingQueryOther: Query<T, P>
) : QueryDelta<Queries.TimeWindowMonoidState<T>, P> {

    override fun lift(evt: PropertyObject<P>, eff: QueryEffect): CRDTState? {
        // If the underlying delta returns null, this returns null as well, so ignored events add
        // no bucket.
        return underlyingQuery.delta.lift(evt, eff)?.let {
            // This local t shadows the field, so this.t on the next line is the constructor value.
            val t = queries.asNumberOrThrow(evt.getProperty(queries.timePath)).toLong()
            val new = Queries.timeWindowLift(this.t, w, eff.currentTime(), t, it)
            // The outer node keeps the original commands, while each bucket state goes through
            // dropPrimitiveCommands.
            val node = it.state.value()
            // Rebuild the state as a windowed number group keyed by time bucket
            CRDTState(
                StateNode(
                    node?.commands,
                    StatePayload.NumberGroup(
                        CRDTGroup.Windowed(
                            new.n?.let { n -> Num.NInt(n) },
                            new.m.map { (k, v) ->
                                Num.NInt(k) to (v as CRDTState).dropPrimitiveCommands()
                            }.toMap()
                        )
                    )
                )
            )
        }
    }

    override fun interpret(s: CRDTState?, eff: QueryEffect): Queries.TimeWindowMonoidState<T> {
        val windowed = s?.asWindowedGroup<Num>()
        // A null state or missing group yields an empty bucket map.
        val m = windowed?.group ?: emptyMap()
        // kMin is the bucket of current time minus tOther at width wOther, and only bucket keys >=
        // kMin are interpreted.
        val kMin = Queries.timeWindowBucket(wOther, (eff?.currentTime() ?: 0L) - tOther.toLong())
        // A present window key must be NInt or the cast throws. A LinkedHashMap keeps bucket
        // order.
        return Queries.TimeWindowMonoidState(
            (windowed?.key as Num.NInt?)?.number,
            m.filter { it.key.number.toLong() >= kMin }.map {
                (it.key.number.toLong() to underlyingQueryOther.delta.interpret(it.value, eff))
            }.toMap(LinkedHashMap())
        )
    }
}
