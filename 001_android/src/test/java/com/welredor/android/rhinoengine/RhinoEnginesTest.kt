/*
 * Runs the stub state-sync script and a query project through the Rhino-based engines: the engine
 * from RhinoEngineFactory, RhinoEventSyncEngine, which replaces its engine on each script update,
 * and NativeStateSyncEngine. Each test makes its calls in a fixed order: set callbacks or
 * subscribe, create with the script or project, set the event cache and internal state, init or
 * start, then process events. Results come back as JSON state-change strings, error callbacks or
 * observables.
 */
package com.welredor.android.rhinoengine

import com.squareup.moshi.Moshi
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.LookalikeModel
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.LoggerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mozilla.javascript.Context
import java.io.File

class RhinoEnginesTest {

    /**
     * Read relative to the working directory, so the test must run from the module directory.
     */
    private val script = File("../stubs/data/scripts/android.js").readText()

    /**
     * Every purchase uses the same category and session "s1"; only the time differs.
     */
    private fun purchase(time: String) = Event("purchase", mapOf("category" to "shoes"), time, "s1", null)

    /** Both engines run the state-sync script's calls and hand its state changes and errors back. */
    @Test
    fun bothEnginesRunTheStateSyncContract() {
        // The two extremes of optimisedChance are used, so each of the two engines the docstring
        // refers to is run once.
        for (optimisedChance in listOf(0, 100)) {
            val engine = RhinoEngineFactory(Moshi.Builder().build()).create(optimisedChance)
            val changes = mutableListOf<String>()
            val errors = mutableListOf<String>()
            engine.setCallbacks({ changes += it }, { errors += it })
            engine.create(script)
            // The query ids come from the loaded script.
            assertEquals(setOf("1", "2", "session_reader", "recent_buyer", "lookalike", "tpd_sports"), engine.getQueryIds())

            // One purchase is cached and one is processed, so the state asserted below for query
            // "2" holds two matches, both in session "s1", and a true result.
            engine.setEventsCache(listOf(purchase("2026-01-01T10:00:00.000Z")))
            engine.updateInternalState(emptyMap())
            engine.init(Environment(sessionId = "s1"), "{}")
            engine.processEvents(listOf(purchase("2026-01-01T10:01:00.000Z")))
            // The engine's class name is the failure message, so a failure shows which engine
            // broke.
            assertTrue(engine::class.simpleName, changes.last().contains("\"2\":{\"checksum\":\"c-shopper-1\",\"state\":{\"matches\":[[1767261600000,\"s1\"],[1767261660000,\"s1\"]]},\"result\":{\"result\":true}"))

            // A script-side SDK.errors call reaches the error callback given to setCallbacks.
            engine.evaluate("SDK.errors('from the script')")
            assertEquals(listOf("from the script"), errors)
            engine.close()
        }
    }

    /** A new script's engine replaces the running one, which is closed, as is one whose script fails. */
    @Test
    fun anEventSyncEngineClosesTheEnginesItNoLongerUses() {
        val moshi = Moshi.Builder().build()
        val engine = RhinoEventSyncEngine(moshi, RhinoEngineFactory(moshi), object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {}
        }, LoggerImpl)
        // A local helper keeps every argument fixed except the script.
        fun update(script: String) =
            engine.updateScript("u1", "s1", script, emptyMap(), emptyList(), emptyList(), emptyMap(), emptySet(), LookalikeData(emptyList()), 100)
        update(script)
        // The same script again still makes a new engine, which replaces and closes the first one.
        update(script)
        // A script that fails throws out of updateScript, and its engine is closed as well.
        assertThrows(Exception::class.java) { update("this is not a script") }
        engine.close()
        // Each engine entered the thread's Rhino context once; all of them have left it.
        assertNull(Context.getCurrentContext())
    }

    /** The native engine runs the query project: events and third-party data in, cohorts and a delta out. */
    @Test
    fun theNativeEngineGivesCohortsAndAStateDeltaFromTheQueryProject() {
        val errors = mutableListOf<String>()
        val reporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) { errors += message }
        }
        val moshi = Moshi.Builder().build()
        val engine = NativeStateSyncEngine(moshi, RhinoEngineFactory(moshi), reporter, LoggerImpl)
        val cohorts = mutableListOf<List<String>>()
        // Subscribed before create, so every cohort list the engine emits is collected; only the
        // pair's second part is kept.
        engine.querySegmentsObservable().subscribe { cohorts += it.second }
        engine.create(File("../stubs/data/queries/11111111-1111-4111-8111-111111111111-multiplatform-5.json").readText())
        engine.setEventsCache(emptyList())
        engine.updateInternalState(emptyMap())
        // A single model whose weights name query "2"; the expected cohorts below include
        // "lookalike".
        val model = LookalikeData(listOf(LookalikeModel("model-1", "1p", mapOf("const" to 0.0, "2" to 1.5))))
        // The provider's "sports" data is what the tpd_sports cohort and its activations are
        // checked against.
        engine.start("u1", "s1", mapOf("provider-1" to listOf("sports")), setOf("2"), model, "{}")
        engine.processEvents(listOf(purchase("2026-01-01T10:00:00.000Z"), purchase("2026-01-01T10:01:00.000Z")))

        assertEquals(setOf("2", "lookalike", "tpd_sports"), cohorts.last().toSet())
        // Takes the state map from the first pair the observable emits.
        val states = engine.queryStatesObservable.blockingFirst().second
        assertEquals(mapOf("provider-1" to listOf("sports")), states.getValue("tpd_sports").activations)
        // Nothing was sent yet, so the delta holds the purchase count under its checksum; once sent, nothing.
        assertTrue(engine.calculateDelta(states, emptyMap()).contains("\"2\":{\"c-shopper-1\""))
        // The delta between a state and itself is an empty JSON object.
        assertEquals("{}", engine.calculateDelta(states, states))
        assertEquals(emptyList<String>(), errors)
    }
}
