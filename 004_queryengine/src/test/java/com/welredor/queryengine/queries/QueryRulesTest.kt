/*
 * Tests the query builders and predicates without a manager, and the interpreter's parsing. run
 * lifts each event into a state, appends the states from CRDTState.Null with a Munger, interprets
 * the query's delta and reads the result. A shared effects object reads its clock from now, so a
 * test that moves now or sets currentSession changes every later run in that test. JUnit builds a
 * fresh instance for each test method, so those changes don't leak between tests.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.interpreter.QJson.QJsonPrimitive
import com.welredor.queryengine.interpreter.QueryDefinitions
import com.welredor.queryengine.interpreter.Interpreter
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QueryRulesTest {

    private val predicates = Predicates(MapPropertyType)
    private val queries = Queries(MapPropertyType, predicates)
    private var now = 1_000_000L
    /**
     * The lambda reads now at each call, not at creation.
     */
    private val effects = QueryEffect.createDefault { now }

    /** Runs the events through a query the way QueryWorker does: lift, append, interpret. */
    private fun <M> run(query: Query<M, Any>, vararg events: MapEvent): QueryResultType {
        val external = queries.makeQuery(query)
        // Events whose lift gives null add nothing to the state.
        val state = events.mapNotNull { external.lift(it, effects) }
            .fold(com.welredor.queryengine.state.CRDTState.Null, com.welredor.queryengine.state.Munger()::append)
        // The result is taken with the same effects, so it sees now and the session as they are at
        // the time of the call.
        return query.result(effects, query.delta.interpret(state, effects))
    }

    @Test
    fun propertyPredicatesCompareByTheLiteralsTypeAndTreatMissingPropertiesApart() {
        val shoes = event("purchase", now, properties = mapOf("category" to "shoes", "price" to 30, "tags" to listOf("red", "sale")))
        assertTrue(predicates.propertyEqual_(listOf("category"), QJsonPrimitive.QString("shoes"))(shoes))
        // QLong 30 matches the stored Int 30, but QString "30" doesn't, because
        // MapPropertyType.asString gives null for a number.
        assertTrue(predicates.propertyEqual_(listOf("price"), QJsonPrimitive.QLong(30))(shoes))
        assertFalse(predicates.propertyEqual_(listOf("price"), QJsonPrimitive.QString("30"))(shoes))
        assertTrue(predicates.propertyGreaterEqual_(listOf("price"), 30)(shoes))
        // A missing property compares false even against a bound it would trivially pass.
        assertFalse(predicates.propertyLess_(listOf("missing"), 100)(shoes))
        // "tags" is a list, and the test expects one of its elements to match.
        assertTrue(predicates.propertyContains_(listOf("tags"), QJsonPrimitive.QString("sale"))(shoes))
        assertTrue(predicates.propertySubString_(listOf("category"), "hoe")(shoes))
        // A missing property differs from any literal under the event-relative form only.
        assertTrue(predicates.propertyNotEqualLitRef_(listOf("missing"), "x")(shoes))
        assertFalse(predicates.propertyNotEqualLitRef(listOf("properties", "missing"), "x")(shoes))
        // Empty lists: "or" of nothing is false, "and" of nothing is true.
        assertFalse(predicates.orList<Any?>(emptyList())(shoes))
        assertTrue(predicates.andList<Any?>(emptyList())(shoes))
    }

    @Test
    fun countsSaturateSumsSkipNonNumbersAndDistinctSessionsCountOnce() {
        val buy = { t: Long, s: String, price: Any -> event("purchase", t, s, mapOf("price" to price)) }
        // Prices 10, "n/a" and 5.5 in sessions a, a and b.
        val events = arrayOf(buy(1, "a", 10), buy(2, "a", "n/a"), buy(3, "b", 5.5))
        assertEquals(3L, run(queries.countWhere("purchase", predicates.always()), *events).asNumber())
        // Three matches against a cutoff of 2 give 2.
        assertEquals(2L, run(queries.boundedCountWhere("purchase", predicates.always(), cutoff = 2), *events).asNumber())
        // 10 + 5.5 = 15.5; "n/a" has no numeric form and is expected to add nothing.
        assertEquals(15.5, run(queries.sumWhere("purchase", predicates.always(), listOf("properties", "price")), *events).asNumber())
        assertEquals(10.0, run(queries.maxWhere("purchase", predicates.always(), listOf("properties", "price")), *events).asNumber())
        // Sessions a, a and b count as two distinct sessions.
        assertEquals(
            2,
            run(queries.distinctSessionCountQuery("purchase", predicates.always(), predicates.id(), 10), *events).asNumber()
        )
        // No view events at all, so the max of an empty set is expected to be negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, run(queries.maxWhere("view", predicates.always(), listOf("properties", "price"))).asNumber())
    }

    @Test
    fun aTimeWindowForgetsEventsAsTimePassesAndASessionQueryOnlyReadsTheCurrentSession() {
        val window = queries.timeWindow(queries.countWhere("view", predicates.always()), 60_000)
        // The event times are fixed here, so later changes to now make these events older.
        val views = arrayOf(event("view", now - 30_000), event("view", now - 90_000))
        // At now, the 30 s-old view is inside 60000 ms and the 90 s-old one is not.
        assertEquals(1L, run(window, *views).asNumber())
        now += 40_000
        // After 40 s more, the first view is 70 s old and falls out too.
        assertEquals(0L, run(window, *views).asNumber())

        val session = queries.sessionQuery(queries.countWhere("view", predicates.always()))
        effects.currentSession = "s1"
        // Current session s1: only the s1 view counts.
        assertEquals(1L, run(session, event("view", now, "s1"), event("view", now, "s2")).asNumber())
        effects.currentSession = "s2"
        // With the session switched to s2, an s1 view no longer counts.
        assertEquals(0L, run(session, event("view", now, "s1")).asNumber())
    }

    @Test
    fun lastNAndFirstNHoldForTheEventsTheyKeep() {
        val sum = """{"c": "sw", "i": ["read", {"r": "t"}, ["properties", "words"], {"c": "ge", "i": [5]}]}"""
        val project = """{"queries": {"queries": {
              "last": {"c": "ltn", "i": [$sum, "read", 2]}, "first": {"c": "ftn", "i": [$sum, "read", 2]}},
            "literalsLookup": [], "eventsLookup": [], "propertiesLookup": [], "eventSegments": {"read": ["last", "first"]},
            "stateSyncReplays": []},
          "queries_metadata": {"last": "c1", "first": "c2"}}"""
        // The manager shares this test's effects, so its clock is now.
        val manager = QueryManager.create(Json.decodeFromString<ProjectDefinition>(project), MapPropertyType)
        val user = manager.init(UserState.create(QueryStates.create(emptyMap()), emptyMap(), effects), "s1", emptyList())
        val read = { t: Long, words: Int -> event("read", t, properties = mapOf("words" to words)) }
        // The last two reads sum to 11 and the first two to 2; all three together would satisfy both.
        val processed = manager.process(user.userState, listOf(read(now - 3_000, 1), read(now - 2_000, 1), read(now - 1_000, 10)))
        assertEquals(emptyList<String>(), processed.errors)
        // Only "last" is expected to hold.
        assertEquals(setOf("last"), processed.userState.internalStateMap.segments())
    }

    @Test
    fun andOrAndThirdPartyQueriesCombineResultsAndRecordActivations() {
        val activations = mutableListOf<Triple<String, String, String>>()
        // Activations are captured instead of applied, and segments places the user in s1 of "dp"
        // only.
        effects.setSegmentActivation = { dpid, sid, id -> activations += Triple(dpid, sid, id) }
        effects.segments = mapOf("dp" to mapOf("s1" to true))
        val views = queries.countWhere("view", predicates.always())
        val inSegment = queries.thirdPartyQuery("dp", "s1", false, "act")
        val notInSegment = queries.thirdPartyQuery("dp", "s2", true, "act2")

        // The view count holds and the user is in s1, so "and" holds.
        assertTrue(run(queries.andQuery(views, inSegment), event("view", now)).asBoolean())
        // s2 is absent from segments, so "and" fails, while "or" still holds through the view
        // count.
        assertFalse(run(queries.andQuery(views, notInSegment), event("view", now)).asBoolean())
        assertTrue(run(queries.orQuery(views, notInSegment), event("view", now)).asBoolean())
        assertEquals(Triple("dp", "s1", "act"), activations.first())
        // The s2 activation is expected to be recorded even though the user is not in that
        // segment.
        assertTrue(Triple("dp", "s2", "act2") in activations)
    }

    @Test
    fun theInterpreterDropsAQueryItCannotParseAndKeepsTheOthers() {
        val definitions = Json.decodeFromString<QueryDefinitions>(
            """{"queries": {"ok": {"c": "cw", "i": ["view", {"r": "t"}]}, "bad": {"c": "nope", "i": []},
                "short": {"c": "cb", "i": ["view"]},
                "exponent": {"c": "sw", "i": ["view", {"r": "t"}, ["properties", "words"], {"c": "ge", "i": [1e1]}]}},
               "literalsLookup": [], "eventsLookup": [], "propertiesLookup": [], "eventSegments": {},
               "stateSyncReplays": []}"""
        )
        // "bad" has an unknown command name and "short" gives "cb" one input where "shoes" in
        // QueryManagerTest gave four, so both are expected to be dropped. "exponent" shows that a
        // literal written as 1e1 still parses.
        assertEquals(setOf("ok", "exponent"), Interpreter(MapPropertyType).parse(definitions).keys)
    }
}
