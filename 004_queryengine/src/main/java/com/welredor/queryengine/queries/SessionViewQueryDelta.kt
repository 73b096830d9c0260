/*
 * Turns events into state keyed by time window and session, then reads it back for one session.
 * lift keeps an event only when its session property equals the current session and the underlying
 * delta yields state. It nests that state under the window index and the session id, inside a
 * group limited to one entry. interpret reads each bucket's entry for the interpret session and
 * interprets it with interpretQuery's delta. It then folds the results with that query's monoid
 * into a SessionViewQueryState.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.state.CRDTGroup
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.StateNode
import com.welredor.queryengine.state.StatePayload
import kotlin.math.floor

/**
 * prop is the event path that holds the session id. windowSize is the bucket width applied to the
 * value at queries.timePath.
 */
internal class SessionViewQueryDelta(
    private val queries: Queries<Any>,
    private val prop: List<String>,
    private val getter: (QueryEffect) -> String?,
    private val underlyingQuery: Query<Any?, Any>,
    private val windowSize: Int,
    private val interpretQuery: Query<Any?, Any>,
    private val interpretGetter: (QueryEffect) -> String?
) : QueryDelta<Any?, Any> {

    /**
     * The time is read with asNumberOrThrow, so a missing or non-numeric time throws; it is
     * truncated to Long before bucketing. Example: windowSize 60 and time 125 give floor(125 / 60)
     * = bucket 2.0.
     */
    override fun lift(evt: PropertyObject<Any>, eff: QueryEffect) = eff.let { eff ->
        evt.let { evt ->
            queries.asString(evt.getProperty(prop)).let { evtUuid ->
                val thisUuid = getter(eff)
                when {
                    // Two null ids also match, and the session key then becomes the string "null";
                    // events from any other session give null.
                    evtUuid == thisUuid -> {
                        (underlyingQuery.delta.lift(evt, eff)).let { maybeResult ->
                            when (maybeResult) {
                                // No underlying state means the event leaves this query untouched.
                                null -> null
                                else -> maybeResult.let { result ->
                                    queries.asNumberOrThrow(evt.getProperty(queries.timePath)).toLong().let { ts ->
                                        // Bucket the event by time window, keyed by the current session
                                        floor(ts.toDouble() / windowSize).let { i ->
                                            CRDTState(StateNode(
                                                result.state.value()?.commands, StatePayload.NumberGroup(
                                                    CRDTGroup.UniqueLimit(1, null, mapOf(
                                                        Num.NFloat(i) to (CRDTState(mapOf(
                                                            thisUuid.toString() to (result.dropPrimitiveCommands())
                                                        )))
                                                    ))
                                                ), null
                                            ))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * If s is not a unique-limited Num group, the result has a null uuid and the identity. Buckets
     * without an entry for this session are skipped, and if none remain, m stays the identity.
     * Each entry is interpreted with its own node's commands reattached.
     */
    override fun interpret(s: CRDTState?, eff: QueryEffect): Queries.SessionViewQueryState<Any?> = eff?.let { eff ->
        s.let { s ->
            s?.asUniqueLimitedGroup<Num>()?.let { s ->
                interpretGetter(eff).let { thisUuid ->
                    s.group.map { (_, s) ->
                        s.asUnboundedGroup<String>()?.value?.get(thisUuid.toString())
                    }.filterNotNull().map { s ->
                        interpretQuery.delta.interpret(s.withPrimitiveCommands(s.state.value()?.commands), eff)
                    }.fold(interpretQuery.queryMonoid.identity) { a, b -> interpretQuery.queryMonoid.append(a, b) }.let { m ->
                        (Queries.SessionViewQueryState(thisUuid, m))
                    }
                }
            }
        }
    } ?: (Queries.SessionViewQueryState(null, interpretQuery.queryMonoid.identity))

}
