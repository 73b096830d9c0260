/*
 * Builds composable audience queries that are evaluated over a stream of events carrying
 * properties. Each query pairs a monoid (identity plus append) for folding per-event states with a
 * delta whose lift turns an event into a CRDTState, or into null when the event is irrelevant, and
 * whose interpret reads a stored CRDTState back into the monoid state. A result function then
 * turns the folded monoid state into a QueryResultType. Leaf builders count, sum or take the
 * maximum over events whose "name" property matches, and combinators wrap sub-queries, nesting
 * their lifted states under string keys. Segment and lookalike queries lift nothing and read only
 * the QueryEffect.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.state.CRDTGroup
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Num
import com.welredor.queryengine.state.PrimitiveCommands
import com.welredor.queryengine.state.PrimitiveOperation
import com.welredor.queryengine.state.StateNode
import com.welredor.queryengine.state.StatePayload
import kotlin.math.E
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/**
 * prop converts raw property values for every lift, and predicates supplies the default
 * pass-through predicate of the leaf builders.
 */
class Queries<P : Any>(
    private val prop: PropertyType<P>,
    private val predicates: Predicates<P>
) {
    /**
     * Every leaf lift reads this path and compares it with the event identifier it was given.
     */
    internal val namePath = listOf("name")
    /**
     * lastN and timeWindow key lifted states by this value, so they drop events that lack a
     * numeric time.
     */
    internal val timePath = listOf("time")

    /**
     * A null value stays null without calling prop; otherwise the result is whatever prop.asNumber
     * returns.
     */
    internal fun asNumber(value: P?) =
        value?.let { prop.asNumber(it) }

    /**
     * The elvis operator covers the whole let, so a null result from the conversion would also
     * throw, not only a null value.
     */
    internal fun asNumberOrThrow(value: P?) =
        value?.let { prop.asNumber(it) } ?: throw IllegalArgumentException("value mustn't be null")

    internal fun asString(value: P?) =
        value?.let { prop.asString(it) }

    private inline fun <S> queryMonoid(crossinline append: (S, S) -> S, identity: S): QueryMonoid<S> {
        // The local copy is needed because inside the object the name identity resolves to the
        // property being declared, not to the parameter.
        val initial = identity
        return object : QueryMonoid<S> {
            override val identity: S = initial
            override fun append(a: S, b: S): S = append.invoke(a, b)
        }
    }

    /**
     * Builders return null from lift for events they ignore, so every interpret must accept null;
     * the leaves map it to their monoid identity.
     */
    private inline fun <MonoidState> queryDelta(
        crossinline lift: (PropertyObject<P>, QueryEffect) -> CRDTState?,
        crossinline interpret: (CRDTState?, QueryEffect) -> MonoidState
    ): QueryDelta<MonoidState, P> =
        object : QueryDelta<MonoidState, P> {
            override fun lift(evt: PropertyObject<P>, eff: QueryEffect): CRDTState? = lift.invoke(evt, eff)
            override fun interpret(s: CRDTState?, eff: QueryEffect): MonoidState = interpret.invoke(s, eff)
        }

    private inline fun <MonoidState> query(
        queryMonoid: QueryMonoid<MonoidState>,
        crossinline result: (QueryEffect, MonoidState) -> QueryResultType,
        delta: QueryDelta<MonoidState, P>
    ): Query<MonoidState, P> {
        // These copies exist for the same reason as in queryMonoid: the overriding properties
        // share the parameter names.
        val monoidValue = queryMonoid
        val deltaValue = delta
        return object : Query<MonoidState, P> {
            override val queryMonoid: QueryMonoid<MonoidState> = monoidValue
            override val delta: QueryDelta<MonoidState, P> = deltaValue
            override fun result(eff: QueryEffect, s: MonoidState): QueryResultType = result.invoke(eff, s)
        }
    }

    /**
     * The override takes a non-null CRDTState, while the wrapped lambda also accepts null.
     */
    private inline fun externalQuery(
        crossinline lift: (PropertyObject<P>, QueryEffect) -> CRDTState?,
        crossinline interpret: (CRDTState?, QueryEffect) -> QueryResult
    ): ExternalQuery<P> =
        object : ExternalQuery<P> {
            override fun lift(evt: PropertyObject<P>, eff: QueryEffect): CRDTState? = lift.invoke(evt, eff)
            override fun interpret(evt: CRDTState, eff: QueryEffect): QueryResult = interpret.invoke(evt, eff)
        }

    /**
     * Lift is passed through unchanged. Interpret turns the stored state into the monoid value,
     * applies the query's result and collapses it to a Boolean. No monoid append happens here.
     */
    fun <MonoidState> makeQuery(query: Query<MonoidState, P>): ExternalQuery<P> {
        val result: (QueryEffect, MonoidState) -> QueryResultType = { eff, s -> query.result(eff, s) }
        return externalQuery(
            lift = { evt, eff -> query.delta.lift(evt, eff) },
            interpret = { s, eff -> QueryResult(result(eff, query.delta.interpret(s, eff)).asBoolean()) }
        )
    }

    /**
     * Each matching event lifts a singleton tuple holding 1, and append adds them up. For example,
     * three matching events fold to 0+1+1+1 = 3, which is then passed to predicate. Interpret
     * reads the tuple's number as a Long and falls back to 0 for a null state.
     */
    fun countWhere(
        eventIdentifier: String,
        filter: (PropertyObject<P>) -> Boolean,
        predicate: (Long) -> Any = predicates.id()
    ): Query<Long, P> {
        val monoid = queryMonoid(append = { a: Long, b: Long -> a + b }, identity = 0L)
        val delta = queryDelta(
            lift = { evt, _ ->
                if (asString(evt.getProperty(namePath)) == eventIdentifier && filter(evt)) {
                    CRDTState.SingletonTupleState(PrimitiveOperation.Add(1), 1L)
                } else {
                    null
                }
            },
            interpret = { s, _ ->
                s?.asSingletonTuple()?.number?.toLong() ?: 0L
            }
        )
        return query(
            queryMonoid = monoid,
            result = { _, s -> predicate(s).asQueryResultType() },
            delta = delta
        )
    }

    /**
     * Append saturates at cutoff. With the default cutoff of 1, 1+1 becomes min(2, 1) = 1, so the
     * folded count is only ever 0 or 1, meaning "at least once". Lift also passes cutoff into the
     * Add operation.
     */
    fun boundedCountWhere(
        eventIdentifier: String,
        filter: (PropertyObject<P>) -> Boolean,
        predicate: (Long) -> Any = predicates.id(),
        cutoff: Long = 1
    ): Query<Long, P> {
        val monoid = queryMonoid(append = { a: Long, b: Long -> minOf(a + b, cutoff) }, identity = 0L)
        val delta = queryDelta(
            lift = { evt, _ ->
                if (asString(evt.getProperty(namePath)) == eventIdentifier && filter(evt)) {
                    CRDTState.SingletonTupleState(PrimitiveOperation.Add(1, Num.NInt(cutoff)), 1L)
                } else {
                    null
                }
            },
            interpret = { s, _ -> s?.asSingletonTuple()?.number?.toLong() ?: 0L }
        )
        return query(
            queryMonoid = monoid,
            result = { _, s -> predicate(s).asQueryResultType() },
            delta = delta
        )
    }

    /**
     * Every value is widened to Double. The identity is negative infinity, so with no matching
     * events predicate receives Double.NEGATIVE_INFINITY.
     */
    fun maxWhere(
        eventIdentifier: String,
        filter: (PropertyObject<P>) -> Boolean,
        property: List<String>,
        predicate: (Number) -> Any = predicates.id()
    ): Query<Number, P> {
        val monoid = queryMonoid<Number>(
            append = { a, b -> maxOf(a.toDouble(), b.toDouble()) },
            identity = Double.NEGATIVE_INFINITY
        )
        val delta = queryDelta<Number>(
            lift = { evt, _ ->
                if (asString(evt.getProperty(namePath)) == eventIdentifier && filter(evt)) {
                    // A matching event whose property is missing or not numeric lifts null and is
                    // ignored, just like a non-matching event.
                    asNumber(evt.getProperty(property))?.toDouble()?.let {
                        CRDTState.SingletonTupleStateWithDouble(PrimitiveOperation.Max(1), it)
                    }
                } else {
                    null
                }
            },
            interpret = { s, _ -> s?.asSingletonTuple()?.number?.toDouble() ?: Double.NEGATIVE_INFINITY }
        )
        return query(
            queryMonoid = monoid,
            result = { _, s -> predicate(s).asQueryResultType() },
            delta = delta
        )
    }

    /**
     * Records the activation on eff when the user is in the segment or the query is negatively
     * targeted, but returns only membership. A negatively targeted segment the user is not in is
     * therefore recorded while the result is false.
     */
    internal fun activateThirdParty(
        eff: QueryEffect,
        dpid: String,
        sid: String,
        negativelyTargeted: Boolean,
        activationId: String
    ): Boolean {
        val inSegment = isInThirdParty(eff, dpid, sid)

        if (negativelyTargeted || inSegment)
            eff.setSegmentActivation(dpid, sid, activationId)

        return inSegment
    }

    /**
     * A missing provider entry or segment entry counts as not in the segment.
     */
    internal fun isInThirdParty(eff: QueryEffect, dpid: String, sid: String): Boolean =
        eff.segments[dpid]?.get(sid) ?: false

    /**
     * The Unit monoid and the null lift mean the answer depends only on eff. Each evaluation of
     * result calls activateThirdParty and may record the activation again.
     */
    fun thirdPartyQuery(
        dataProvider: String,
        segment: String,
        negativelyTargeted: Boolean,
        activationId: String
    ): Query<Unit, P> {
        val monoid = queryMonoid(append = { _: Unit, _: Unit -> Unit }, identity = Unit)
        val delta = queryDelta<Unit>(lift = { _, _ -> null }, interpret = { _, _ -> Unit })
        return query(
            queryMonoid = monoid,
            result = { eff, _ -> QueryResultType(activateThirdParty(eff, dataProvider, segment, negativelyTargeted, activationId)) },
            delta = delta
        )
    }

    /**
     * Builds the same query as thirdPartyQuery, with dataProvider used as the key in the same
     * segment map.
     */
    fun secondPartyQuery(
        dataProvider: String,
        segment: String,
        negativelyTargeted: Boolean,
        activationId: String
    ): Query<Unit, P> =
        thirdPartyQuery(
            dataProvider,
            segment,
            negativelyTargeted,
            activationId
        )

    /**
     * Looks up the segment under the provider key "1p" and never records an activation.
     */
    fun firstPartyQuery(segment: String): Query<Unit, P> {
        val monoid = queryMonoid(append = { _: Unit, _: Unit -> Unit }, identity = Unit)
        val delta = queryDelta<Unit>(lift = { _, _ -> null }, interpret = { _, _ -> Unit })
        return query(
            queryMonoid = monoid,
            result = { eff, _ -> QueryResultType(isInThirdParty(eff, "1p", segment)) },
            delta = delta
        )
    }

    /**
     * Uses the weights of modelId, provider to segment to weight. For each provider in the user's
     * segments, the function sums the weights of that provider's segments, adds the intercept
     * stored at "1p"/"const", and applies the logistic function. Example: an intercept of -1, a
     * "1p" segment weighing 1.5, and a second provider's two segments weighing 0.5 and nothing
     * give sums [1.5, 0.5]; the total is 1.0 and sig(1.0) ≈ 0.731.
     */
    internal fun lookalikeModelScore(
        segments: Map<String, List<String>>,
        lookalikes: Map<String, Map<String, Map<String, Double>>>,
        modelId: String
    ): Double {
        // logistic function mapping the summed weights into (0, 1)
        fun sig(t: Double): Double = 1 / (1 + E.pow(-t))

        // An unknown model gives every weight and the intercept as 0, so the score is exactly
        // sig(0) = 0.5.
        val providerToSegmentWeights = lookalikes[modelId] ?: emptyMap()

        val sums = segments.map { (userSegmentProvider, userSegments) ->
            userSegments.fold(0.0) { acc, cur ->
                // the result here will be the score for this provider
                acc + (providerToSegmentWeights[userSegmentProvider]?.get(cur) ?: 0.0)
            }
        }

        // The fold starts from the intercept, so with no user segments the score is
        // sig(intercept).
        val totalScore = sums.fold(providerToSegmentWeights["1p"]?.get("const") ?: 0.0) { acc, cur -> acc + cur }

        return sig(totalScore)
    }

    /**
     * obs turns the probability into the boolean result, for example by checking it against a
     * threshold.
     */
    fun lookalikeModelQuery(modelId: String, obs: (Double) -> Boolean): Query<Unit, P> {
        fun score(eff: QueryEffect): Double =
            lookalikeModelScore(eff.segmentsArray, eff.lookalikeModels, modelId)

        val monoid = queryMonoid(append = { _: Unit, _: Unit -> Unit }, identity = Unit)
        val delta = queryDelta<Unit>(lift = { _, _ -> null }, interpret = { _, _ -> Unit })
        return query(
            queryMonoid = monoid,
            result = { eff, _ -> QueryResultType(obs(score(eff))) },
            delta = delta
        )
    }

    /**
     * Keeps the monoid and delta, so states stored for the wrapped query stay compatible. Only
     * result changes, and f sees that result already reduced to a Boolean.
     */
    fun <S> mapQuery(f: (Boolean) -> Any, query: Query<S, P>): Query<S, P> {
        val monoid = query.queryMonoid
        val delta = query.delta
        return this.query(
            queryMonoid = monoid,
            result = { eff, s -> f(query.result(eff, s).asBoolean()).asQueryResultType() },
            delta = delta
        )
    }

    // Combines the lifted states of two sub-queries under the keys "a" and "b".
    private fun makeAndOrQuery(a: CRDTState?, b: CRDTState?): CRDTState? =
        if (a == null && b == null) null
        else CRDTState(
            listOfNotNull(
                a?.let { "a" to a },
                b?.let { "b" to b }
            ).toMap()
        )

    /**
     * The state is a pair of sub-states. In interpret, a key missing from the group passes null to
     * that sub-query's interpret, and a fully null state gives the pair of identities.
     */
    fun <M1, M2> andQuery(q1: Query<M1, P>, q2: Query<M2, P>): Query<Pair<M1, M2>, P> {
        val monoid = queryMonoid(
            append = { a: Pair<M1, M2>, b: Pair<M1, M2> ->
                Pair(q1.queryMonoid.append(a.first, b.first), q2.queryMonoid.append(a.second, b.second))
            },
            identity = Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
        )
        val delta = queryDelta(
            lift = { evt, eff -> makeAndOrQuery(q1.delta.lift(evt, eff), q2.delta.lift(evt, eff)) },
            interpret = { s, eff ->
                s?.asStringGroup()?.let { map ->
                    Pair(q1.delta.interpret(map["a"], eff), q2.delta.interpret(map["b"], eff))
                } ?: Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
            }
        )
        // The sub-results are combined with the and operator of QueryResultType, each from its own
        // half of the pair.
        return query(
            queryMonoid = monoid,
            result = { eff, s -> q1.result(eff, s.first) and q2.result(eff, s.second) },
            delta = delta
        )
    }

    /**
     * Has the same state layout and delta as andQuery; only the combining operator in result
     * differs.
     */
    fun <M1, M2> orQuery(q1: Query<M1, P>, q2: Query<M2, P>): Query<Pair<M1, M2>, P> {
        val monoid = queryMonoid(
            append = { a: Pair<M1, M2>, b: Pair<M1, M2> ->
                Pair(q1.queryMonoid.append(a.first, b.first), q2.queryMonoid.append(a.second, b.second))
            },
            identity = Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
        )
        val delta = queryDelta(
            lift = { evt, eff -> makeAndOrQuery(q1.delta.lift(evt, eff), q2.delta.lift(evt, eff)) },
            interpret = { s, eff ->
                s?.asStringGroup()?.let { map ->
                    Pair(q1.delta.interpret(map["a"], eff), q2.delta.interpret(map["b"], eff))
                } ?: Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
            }
        )
        return query(
            queryMonoid = monoid,
            result = { eff, s -> q1.result(eff, s.first) or q2.result(eff, s.second) },
            delta = delta
        )
    }

    /**
     * The two sub-results are added with plus on QueryResultType before predicate sees the total,
     * so, for example, two counts can be checked against one threshold.
     */
    fun <M1, M2> sumQuery(
        q1: Query<M1, P>,
        q2: Query<M2, P>,
        predicate: (Number) -> Any
    ): Query<Pair<M1, M2>, P> {
        val monoid = queryMonoid(
            append = { a: Pair<M1, M2>, b: Pair<M1, M2> ->
                Pair(q1.queryMonoid.append(a.first, b.first), q2.queryMonoid.append(a.second, b.second))
            },
            identity = Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
        )
        val delta = queryDelta(
            lift = { evt, eff -> makeAndOrQuery(q1.delta.lift(evt, eff), q2.delta.lift(evt, eff)) },
            interpret = { s, eff ->
                s?.asStringGroup()?.let { map ->
                    Pair(q1.delta.interpret(map["a"], eff), q2.delta.interpret(map["b"], eff))
                } ?: Pair(q1.queryMonoid.identity, q2.queryMonoid.identity)
            }
        )
        return query(
            queryMonoid = monoid,
            result = { eff, s ->
                predicate(q1.result(eff, s.first) + q2.result(eff, s.second)).asQueryResultType()
            },
            delta = delta
        )
    }

    /**
     * Reuses lastN's delta with sgn -1, so the lifted CountLimit carries the limit -n. The monoid
     * keeps the first n items: with n = 2, [x1] + [x2, x3] takes 2 and gives [x1, x2].
     */
    fun <M> firstN(underlyingQuery: Query<M, P>, eventIdentifier: String, n: Number): Query<List<M>, P> {
        val monoid = queryMonoid(
            append = { a: List<M>, b: List<M> -> (a + b).take(n.toInt()) },
            identity = emptyList<M>()
        )
        val delta = lastN(underlyingQuery, eventIdentifier, n, -1).delta
        // The kept sub-states are folded with the underlying monoid before the underlying result
        // is applied.
        return query(
            queryMonoid = monoid,
            result = { eff, s -> underlyingQuery.result(eff, s.fold(underlyingQuery.queryMonoid.identity, underlyingQuery.queryMonoid::append)) },
            delta = delta
        )
    }

    /**
     * Wraps each lifted sub-state in a CountLimit group with limit sgn*n, keyed by the decimal
     * string of the truncated event time. Two events with the same time produce the same key.
     * Interpret maps the group's values in the map's iteration order.
     */
    fun <M> lastN(
        underlyingQuery: Query<M, P>,
        eventIdentifier: String,
        n: Number,
        sgn: Number = 1
    ): Query<List<M>, P> {
        // takeLast keeps the most recent n items: with n = 2, [a, b] + [c] gives [b, c].
        val monoid = queryMonoid(
            append = { a: List<M>, b: List<M> -> (a + b).takeLast(n.toInt()) },
            identity = emptyList<M>()
        )
        val delta = queryDelta(
            lift = { evt, eff ->
                underlyingQuery.delta.lift(evt, eff)?.let { state ->
                    asNumber(evt.getProperty(timePath))?.let { time ->
                        CRDTState(
                            StateNode(
                                PrimitiveCommands(listOf(PrimitiveOperation.Add())),
                                StatePayload.StringGroup(
                                    CRDTGroup.CountLimit(sgn.toInt() * n.toInt(), null, mapOf(time.toLong().toString() to state))
                                ),
                                null
                            )
                        )
                    }
                }
            },
            interpret = { s, eff ->
                s?.asCountLimitedGroup<String>()?.group?.values?.map { underlyingQuery.delta.interpret(it, eff) }
                    ?: emptyList()
            }
        )
        return query(
            queryMonoid = monoid,
            result = { eff, s -> underlyingQuery.result(eff, s.fold(underlyingQuery.queryMonoid.identity, underlyingQuery.queryMonoid::append)) },
            delta = delta
        )
    }

    /**
     * Tags the state with the id of the current session or view. Append merges only when the ids
     * match; otherwise b replaces a, so an earlier id's state is discarded. Because the identity
     * has a null id, appending it to a tagged state yields that state.
     */
    private fun <M> sessionViewQuery(
        getter: (QueryEffect) -> String?,
        prop: List<String>,
        windowSize: Int = 1800000
    ): (Query<M, P>) -> Query<SessionViewQueryState<M>, P> =
        { underlyingQuery: Query<M, P> ->
            val monoid = queryMonoid(
                append = { a: SessionViewQueryState<M>, b: SessionViewQueryState<M> ->
                    if (a.uuid == b.uuid) {
                        SessionViewQueryState(b.uuid, underlyingQuery.queryMonoid.append(a.m, b.m))
                    } else {
                        b
                    }
                },
                identity = SessionViewQueryState(null, underlyingQuery.queryMonoid.identity)
            )
            val delta = queryDelta(
                lift = { evt, eff ->
                    if (asString(evt.getProperty(prop)) == getter(eff)) underlyingQuery.delta.lift(evt, eff) else null
                },
                interpret = { s, eff -> SessionViewQueryState(getter(eff), underlyingQuery.delta.interpret(s, eff)) }
            )
            query(
                queryMonoid = monoid,
                result = { eff, s ->
                    underlyingQuery.result(
                        eff,
                        if (s.uuid == getter(eff)) s.m else underlyingQuery.queryMonoid.identity
                    )
                },
                delta = delta
            )
        }

    /**
     * Reads eff.currentSession and matches it against each event's "session_id".
     */
    fun <M> sessionQuery(underlyingQuery: Query<M, P>): Query<SessionViewQueryState<M>, P> =
        sessionViewQuery<M>({ eff -> eff.currentSession }, listOf("session_id"), 1800000).invoke(underlyingQuery)

    /**
     * Reads eff.currentView and matches it against each event's "view_id".
     */
    fun <M> viewQuery(underlyingQuery: Query<M, P>): Query<SessionViewQueryState<M>, P> =
        sessionViewQuery<M>({ eff -> eff.currentView }, listOf("view_id"), 300000).invoke(underlyingQuery)

    /**
     * The window t_ is split into k_ buckets of width w = ceil(t_/k_); for example, t_ = 3600000
     * and k_ = 100 give w = 36000. The state maps bucket index to sub-state, and n is the lowest
     * bucket still inside the window.
     */
    fun <M> timeWindow(
        underlyingQuery: Query<M, P>,
        t_: Number,
        k_: Number = 100L
    ): Query<TimeWindowMonoidState<M>, P> {
        val w = ceil(t_.toDouble() / k_.toDouble())

        fun <A> lift(now: Long, eventTime: Long, x: A): TimeWindowMonoidState<A> = timeWindowLift(t_, w, now, eventTime, x)

        // n is the larger cutoff, with null counted as Long.MIN_VALUE. Buckets present on both
        // sides are combined with the underlying append, and b's combined value replaces a's.
        // Buckets below n are dropped. With now = 7200000 and the figures above, n = 100, so an
        // event at 3500000 (bucket 97) is removed.
        val monoid = queryMonoid(
            append = { a: TimeWindowMonoidState<M>, b: TimeWindowMonoidState<M> ->
                val n = maxOf(a.n ?: Long.MIN_VALUE, b.n ?: Long.MIN_VALUE)
                TimeWindowMonoidState(
                    n,
                    (a.m + b.m.mapValues { (k, y) ->
                        a.m[k]?.let { x -> underlyingQuery.queryMonoid.append(x, y) } ?: y
                    }).filterKeys { it >= n }
                )
            },
            identity = TimeWindowMonoidState(Long.MIN_VALUE, emptyMap<Long, M>())
        )
        // Lift keys the sub-state by its time string in a plain string group with no count limit.
        val delta = queryDelta(
            lift = { evt, eff ->
                underlyingQuery.delta.lift(evt, eff)?.let { state ->
                    asNumber(evt.getProperty(timePath))?.let { time ->
                        CRDTState(mapOf(time.toLong().toString() to state))
                    }
                }
            },
            interpret = { s, eff ->
                s?.asStringGroup()?.entries?.fold(monoid.identity) { acc, (time, state) ->
                    monoid.append(acc, lift(eff.currentTime(), time.toLong(), underlyingQuery.delta.interpret(state, eff)))
                } ?: monoid.identity
            }
        )
        // All buckets that remain are folded with the underlying monoid, in the map's iteration
        // order.
        return query(
            queryMonoid = monoid,
            result = { eff, s ->
                underlyingQuery.result(
                    eff,
                    s.m.values.fold(underlyingQuery.queryMonoid.identity) { acc, x ->
                        underlyingQuery.queryMonoid.append(acc, x)
                    }
                )
            },
            delta = delta
        )
    }

    /**
     * Append widens to Double and the identity is 0.0. An event whose property is not numeric
     * lifts null and is ignored.
     */
    fun sumWhere(
        eventIdentifier: String,
        filter: (PropertyObject<P>) -> Boolean,
        property: List<String>,
        predicate: (Number) -> Any = predicates.id()
    ): Query<Number, P> {
        val monoid = queryMonoid<Number>(append = { a, b -> a.toDouble() + b.toDouble() }, identity = 0.0)
        val delta = queryDelta<Number>(
            lift = { evt, _ ->
                if (asString(evt.getProperty(namePath)) == eventIdentifier && filter(evt)) {
                    asNumber(evt.getProperty(property))?.let {
                        CRDTState.SingletonTupleStateWithDouble(PrimitiveOperation.Add(1), it)
                    }
                } else {
                    null
                }
            },
            interpret = { s, _ -> s?.asSingletonTuple()?.number?.toDouble() ?: 0.0 }
        )
        return query(
            queryMonoid = monoid,
            result = { _, s -> predicate(s).asQueryResultType() },
            delta = delta
        )
    }

    /**
     * Lifts one entry per event, keyed by session id, into a CountLimit group limited to maxN. The
     * result passes the number of distinct sessions to predicate. Events without "session_id" are
     * dropped before the name is checked.
     */
    fun distinctSessionCountQuery(
        eventIdentifier: String,
        filter: (PropertyObject<P>) -> Boolean,
        predicate: (Number) -> Any,
        maxN: Number
    ): Query<Map<String, Number>, P> {
        fun sessionId(e: PropertyObject<P>): String? = asString(e.getProperty(listOf("session_id")))

        // On a duplicate key, map plus keeps b's value, so a session counts once. This append does
        // not apply maxN.
        val monoid = queryMonoid(
            append = { a: Map<String, Number>, b: Map<String, Number> -> a + b },
            identity = emptyMap<String, Number>()
        )
        val delta = queryDelta<Map<String, Number>>(
            lift = { evt, _ ->
                sessionId(evt)?.let { sessionId ->
                    if (asString(evt.getProperty(namePath)) == eventIdentifier && filter(evt))
                        CRDTState(
                            StateNode(
                                PrimitiveCommands(listOf(PrimitiveOperation.Add())),
                                StatePayload.StringGroup(CRDTGroup.CountLimit(maxN.toInt(), null, mapOf(sessionId to CRDTState(StatePayload.Tuple.values(listOf(Num.NInt(1))))))),
                                null
                            )
                        )
                    else null
                }
            },
            interpret = { s, _ ->
                s?.asCountLimitedGroup<String>()?.group?.map { (k, s) ->
                    k to (((s.state.value() as StateNode?)?.payload?.asTuple()?.value?.get(0)?.value() as Num?)?.number ?: 0)
                }?.toMap() ?: emptyMap()
            }
        )
        return query(
            queryMonoid = monoid,
            result = { _, s -> predicate(s.size).asQueryResultType() },
            delta = delta
        )
    }

    /**
     * uuid is null in the identity state and whenever the getter supplied no id.
     */
    data class SessionViewQueryState<M>(
        val uuid: String?,
        val m: M
    )

    /**
     * n is the cutoff bucket, with buckets below it falling outside the window; m maps bucket
     * index to sub-state.
     */
    data class TimeWindowMonoidState<M>(
        val n: Long?,
        val m: Map<Long, M>
    )

    companion object {
        // index of the window bucket containing t
        internal fun timeWindowBucket(w: Double, t: Long): Long = floor(t / w).toLong()

        /**
         * n is the bucket of the window start, now - t_, and k is the event's bucket. The
         * single-entry map is not filtered here even when k < n; filtering happens in append.
         */
        internal fun <A> timeWindowLift(t_: Number, w: Double, now: Long, eventTime: Long, x: A): TimeWindowMonoidState<A> {
            val n = timeWindowBucket(w, now - t_.toLong())
            val k = timeWindowBucket(w, eventTime)
            return TimeWindowMonoidState(n, mapOf(k to x))
        }
    }
}
