/*
 * Wraps an underlying delta so that each lifted state sits in a count-limited group of size n,
 * keyed by the event's signed timestamp, with its primitive commands moved up to the outer node.
 * interpret reattaches those commands to each kept entry and decodes it with itemQuery's delta.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTGroup
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.StateNode
import com.welredor.queryengine.state.StatePayload

internal class CountLimitDelta(
  private val underlying: Query<Any?, Any>,
  private val queries: Queries<Any>,
  // >0 for latest, <0 for earliest
  private val sgn: Number,
  private val n: Number,
  private val itemQuery: Query<Any?, Any>,
) : QueryDelta<Any?, Any> {

  override fun lift(evt: PropertyObject<Any>, eff: QueryEffect): CRDTState? {
    val maybeState = underlying.delta.lift(evt, eff)
    // With sgn -1, an event at time 5 gets key -5, which sorts ahead of time 10's key -10 in
    // descending order, so the earliest events come first.
    val t = sgn.toInt() * queries.asNumberOrThrow(evt.getProperty(queries.timePath)).toLong()
    return maybeState?.let { s ->
      CRDTState(
        StateNode(
          s.state.value()?.commands,
          StatePayload.NumberGroup(
            CRDTGroup.CountLimit(
              n.toInt(),
              null,
              mapOf(Num.NInt(t) to s.dropPrimitiveCommands()),
            ),
          ),
        ),
      )
    }
  }

  override fun interpret(s: CRDTState?, eff: QueryEffect): Any? =
    s?.asCountLimitedGroup<Num>()?.group?.let { x ->
      x.keys.sortedDescending().map { y ->
        itemQuery.delta.interpret(x[y]?.withPrimitiveCommands(s.state.value()?.commands), eff)
      }
    } ?: listOf<Nothing>()
}
