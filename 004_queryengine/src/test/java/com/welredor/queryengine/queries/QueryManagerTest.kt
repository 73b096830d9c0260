/*
 * Tests drive QueryManager with a project decoded from JSON and with events that are plain maps.
 * MapPropertyType resolves paths through nested maps and converts values only by casting, and
 * MapEvent reads its fixed fields and puts "properties" in front of event-relative paths. The
 * first test processes events, ships the state as a delta to a second manager and expects the same
 * segments there. The second test expects a state map read earlier to keep its activations after a
 * later one is set.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.Event
import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.PropertyType
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Events and properties as the SDK hands them over: maps, lists, strings and numbers. */
internal object MapPropertyType : PropertyType<Any> {
    /**
     * Each key steps one map deeper, and a non-map value or a missing key gives null for the rest
     * of the path: ["a","b"] on {"a": 5} gives null. An empty path gives the value itself.
     */
    override fun getProperty(value: Any, path: List<String>): Any? =
        path.fold(value as Any?) { v, key -> (v as? Map<*, *>)?.get(key) }

    /**
     * Any Number converts, so the Int 30 becomes 30.0, while the string "30" gives null rather
     * than a parsed number.
     */
    override fun asNumber(value: Any): Double? = (value as? Number)?.toDouble()
    /**
     * Only a cast: a number gives null here, not its text.
     */
    override fun asString(value: Any): String? = value as? String
    override fun asBoolean(value: Any): Boolean? = value as? Boolean
    override fun asTime(value: Any): Long? = (value as? Number)?.toLong()
    /**
     * A nested map is wrapped as an event whose "properties" is that map, so getProperty_ on the
     * result reads the map's own keys.
     */
    override fun asPropertyObject(value: Any): PropertyObject<Any>? =
        (value as? Map<*, *>)?.let { MapEvent(mapOf("properties" to it)) }

    override fun arrayLength(value: Any): Int? = (value as? List<*>)?.size
    /**
     * getOrNull makes an index out of range give null instead of throwing.
     */
    override fun arrayIndex(value: Any, index: Int): Any? = (value as? List<*>)?.getOrNull(index)
}

internal class MapEvent(private val fields: Map<String, Any?>) : Event<Any> {
    /**
     * Name and time are cast unchecked, so an event map without them throws when they are read. A
     * missing session or view id gives null.
     */
    override val name get() = fields["name"] as String
    override val time get() = (fields["time"] as Number).toLong()
    override val sessionId get() = fields["session_id"] as String?
    override val viewId get() = fields["view_id"] as String?
    override fun getProperty(path: List<String>): Any? = MapPropertyType.getProperty(fields, path)
    /**
     * Event-relative path: ["category"] reads fields["properties"]["category"].
     */
    override fun getProperty_(path: List<String>): Any? = getProperty(listOf("properties") + path)
}

internal fun event(name: String, time: Long, session: String = "s1", properties: Map<String, Any> = emptyMap()) =
    MapEvent(mapOf("name" to name, "time" to time, "session_id" to session, "properties" to properties))

class QueryManagerTest {

    // eventSegments pairs "purchase" with three query ids and "view" with "session".
    // queries_metadata gives each id the string that a stored QueryState carries as its first
    // field, as in aStateMapReadBeforeAnActivationKeepsItsActivations.
    private val project = """
        {"queries": {
          "queries": {
            "twice": {"c": "cw", "i": ["purchase", {"r": "t"}, {"c": "ge", "i": [2]}]},
            "shoes": {"c": "cb", "i": [0, {"c": "pe", "i": [0, "shoes"]}, {"r": "i_"}, 1]},
            "session": {"c": "sq", "i": [{"c": "cw", "i": ["view", {"r": "t"}]}]},
            "recent": {"c": "tw", "i": [{"c": "cw", "i": ["purchase", {"r": "t"}]}, 60000]}
          },
          "literalsLookup": [], "eventsLookup": ["purchase"], "propertiesLookup": [["category"]],
          "eventSegments": {"purchase": ["twice", "shoes", "recent"], "view": ["session"]},
          "stateSyncReplays": []
        },
        "queries_metadata": {"twice": "c1", "shoes": "c2", "session": "c3", "recent": "c4"}}
    """

    // The clock lambda in emptyUser reads this var on each call, so raising it moves the clock of
    // effects already created.
    private var now = 1_000_000L

    // Each call decodes the project anew, giving a manager that shares nothing with the others.
    private fun manager() = QueryManager.create(Json.decodeFromString<ProjectDefinition>(project), MapPropertyType)

    private fun emptyUser() = UserState.create(QueryStates.create(emptyMap()), emptyMap(), QueryEffect.createDefault { now })

    @Test
    fun eventsPutTheUserInTheQueriesTheyMatchAndTheStateTravelsAsADelta() {
        val manager = manager()
        // Started in session "s1": all four ids are known, but no query holds yet.
        val started = manager.init(emptyUser(), "s1", emptyList())
        assertEquals(setOf("twice", "shoes", "session", "recent"), manager.queryIds)
        assertEquals(emptySet<String>(), started.userState.internalStateMap.segments())

        // Two purchases, "hats" 120 s old and "shoes" 1 s old, and a view in session s0. The
        // expected segments are "twice" (two purchases), "shoes" (one shoes purchase) and "recent"
        // (only the 1 s-old purchase is within the 60000 the JSON gives it). "session" is expected
        // to stay out, since the view is in s0 while the manager was started in s1.
        val processed = manager.process(
            started.userState,
            listOf(
                event("purchase", now - 120_000, properties = mapOf("category" to "hats")),
                event("purchase", now - 1_000, properties = mapOf("category" to "shoes")),
                event("view", now, session = "s0")
            )
        )
        assertEquals(emptyList<String>(), processed.errors)
        assertEquals(setOf("twice", "shoes", "recent"), processed.userState.internalStateMap.segments())

        // Another device receives the delta as external state and reaches the same results.
        val delta = manager.calculateDelta(processed.userState.internalStateMap, QueryStates.create(emptyMap()))
        val other = manager()
        // The second manager starts in another session and receives the delta as external state.
        // The second value holds the query ids the delta touched.
        val (received, external) = other.updateExternalState(other.init(emptyUser(), "s9", emptyList()).userState, delta)
        assertTrue(external.contains("twice"))
        val evaluated = other.updateEnvironment(received.userState, PartialEnvironment())
        assertEquals(setOf("twice", "shoes", "recent"), evaluated.userState.internalStateMap.segments())

        // Nothing new since the delta was sent: the next delta is empty.
        assertEquals("{}", manager.calculateDelta(processed.userState.internalStateMap, processed.userState.internalStateMap))
    }

    @Test
    fun aStateMapReadBeforeAnActivationKeepsItsActivations() {
        // A stored state for "twice" whose result is true, with "s1" already activated under "dp".
        val stored = QueryState("c1", com.welredor.queryengine.state.CRDTState.Null, QueryResult(true), mapOf("dp" to setOf("s1")))
        val user = UserState.create(QueryStates.create(mapOf("twice" to stored)), emptyMap(), QueryEffect.createDefault { now })
        val before = user.internalStateMap
        user.setSegmentActivation("dp", "s2", "twice")
        // The map captured before the call must be unchanged, so setSegmentActivation is expected
        // to yield a new map rather than edit the old one.
        assertEquals(setOf("s1"), before.queries.getValue("twice").activations["dp"])
        assertEquals(setOf("s1", "s2"), user.internalStateMap.queries.getValue("twice").activations["dp"])
    }
}
