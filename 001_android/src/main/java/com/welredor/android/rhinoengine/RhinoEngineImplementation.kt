/*
 * Runs a JavaScript query-manager script in a Mozilla Rhino interpreter and drives it from Kotlin.
 * Each operation serializes its Kotlin arguments to JSON with Moshi, splices that JSON into a
 * short JavaScript snippet and evaluates it in one shared scope. State lives on a global `qm`
 * object, so `create` must run before any other call. Several values, such as qm.i_state,
 * qm.c_events and qm.l_state, are staged by one call and consumed by a later one. Script calls are
 * reported to the optional tracker before they run, and callbacks reach Kotlin through a global
 * `SDK` object.
 */
package com.welredor.android.rhinoengine

import androidx.annotation.Keep
import arrow.core.None
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.WelredorOutOfMemoryException
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

class RhinoEngineImplementation(
    private val engineTracker: EngineTracker?,
    moshi: Moshi
) : EngineImplementation {

    /**
     * Created during construction by entering a Rhino Context on the constructing thread. It is
     * null after close, and from then on each public method fails with "Engine is closed".
     */
    private var engine: JsEngine? = createEngine()
    private val environmentAdapter = moshi.adapter(Environment::class.java)
    /**
     * Generic element types are erased at runtime, so List<Event> and the map type below must be
     * built with Types.newParameterizedType for Moshi to find the right adapters.
     */
    private val eventListAdapter = moshi.adapter<List<Event>>(Types.newParameterizedType(List::class.java, Event::class.java))
    private val queryStatesAdapter = moshi.adapter<Map<String, StateSyncQueryState>>(
        Types.newParameterizedType(Map::class.java, String::class.java, StateSyncQueryState::class.java)
    )

    private data class JsEngine(val context: Context, val scope: ScriptableObject)

    @Keep
    private interface EngineCallbackInterface {
        fun state_change(updatedQueries: String)
        fun errors(errors: String)
    }

    override fun setCallbacks(stateChange: (String) -> Unit, errors: (String) -> Unit) {
        val engine = engine ?: error("Engine is closed")
        val engineInterface = object : EngineCallbackInterface {
            // The delta is logged to the tracker first and then passed unchanged to the
            // stateChange lambda.
            override fun state_change(delta: String) {
                engineTracker?.trackCall(
                    method = "state_change",
                    params = mapOf("delta" to delta)
                )

                stateChange(delta)
            }

            // Errors are forwarded without being tracked.
            override fun errors(error: String) {
                errors(error)
            }
        }

        // javaToJS wraps the Kotlin object so script code can call its methods as if it were a
        // JavaScript object.
        val wrappedEngineInterface = Context.javaToJS(engineInterface, engine.scope)
        ScriptableObject.putProperty(engine.scope, "SDK", wrappedEngineInterface)
    }

    override fun evaluate(script: String): Any {
        val engine = engine ?: error("Engine is closed?")
        return engine.context.evaluateString(
            engine.scope,
            script,
            "<script>",
            1,
            null
        ) ?: Unit
    }

    /**
     * Binds globalThis to the top-level scope and declares qm before the supplied script runs. The
     * script must define a global create() function, whose return value becomes qm.
     */
    override fun create(script: String) {
        evaluate(
            """
                        const globalThis = this;
                        var qm;
                        
                        $script
                        
                        qm = create();
                """.trimIndent()
        )
    }

    /**
     * The order matters. The tracker reads i_state and c_events before init consumes them, and
     * both are nulled afterwards so the staged data is no longer referenced.
     */
    override fun init(environment: Environment, externalStateMap: String) {
        try {
            val environmentAsString = environmentAdapter.toJson(environment)

            // externalStateMap is inserted verbatim, so it must already be a valid JavaScript
            // expression such as JSON text.
            evaluate("qm.extStateMap = $externalStateMap")
            val script = "qm.init(qm.i_state,$environmentAsString,qm.c_events)"
            engineTracker?.trackCall(
                method = "init",
                params = mapOf(
                    "internal_state" to getAttribute("qm.i_state"),
                    "environment" to environmentAsString,
                    "event_history" to getAttribute("qm.c_events")
                )
            )

            evaluate(script)
            evaluate(
                """
                    qm.i_state = null;
                    qm.c_events = null;
                """.trimIndent()
            )
        } catch (oom: OutOfMemoryError) {
            // Only init turns OutOfMemoryError into WelredorOutOfMemoryException.
            throw WelredorOutOfMemoryException(oom)
        }
    }

    /**
     * JSON text is a valid JavaScript literal here, so qm.c_events becomes a real array. init and
     * migrateViaCache read it later.
     */
    override fun setEventsCache(events: List<Event>) {
        val engine = engine ?: error("Engine is closed")

        val eventsAsString = eventListAdapter.toJson(events)
        evaluate("qm.c_events = $eventsAsString")
    }

    override fun updateInternalState(internalState: Map<String, StateSyncQueryState>) {
        val engine = engine ?: error("Engine is closed")

        // Only states for ids the script reports are staged. For example, keys {a, b} with
        // queryIds {a} stage only a.
        val queryIds = getQueryIds()
        val filteredQueryStates = internalState.filterKeys { queryIds.contains(it) }

        val queryStateAsString = queryStatesAdapter.toJson(filteredQueryStates)
        evaluate("qm.i_state = $queryStateAsString")
    }

    override fun getQueryIds(): Set<String> {
        val engine = engine ?: error("Engine is closed")

        // The result must be a List whose entries are all Strings; anything else throws
        // IllegalArgumentException. An empty list gives an empty set, and duplicate ids collapse
        // into one.
        return evaluate("qm.queryIds()").let {
            (it as? List<*>)
                .toOption()
                .flatMap { list ->
                    if (list.all { entry -> entry is String }) {
                        @Suppress("UNCHECKED_CAST")
                        Some(list as List<String>)
                    } else {
                        None
                    }
                }
                .map { list ->
                    list.toSet()
                }
                .getOrElse { throw IllegalArgumentException("queryIds is returning an incorrect type: $it") }
        }
    }

    override fun processEvents(events: List<Event>) {
        val engine = engine ?: error("Engine is closed")

        val eventsAsString = eventListAdapter.toJson(events)
        val script = "qm.process($eventsAsString)"
        engineTracker?.trackCall(
            method = "process",
            params = mapOf("events" to eventsAsString)
        )

        evaluate(script)
    }

    /**
     * Both maps are passed to the script as JSON literals. A result that is not a String throws
     * IllegalArgumentException.
     */
    override fun calculateDelta(stateMap: Map<String, StateSyncQueryState>, lastSentState: Map<String, StateSyncQueryState>): String {
        val engine = engine ?: error("Engine is closed")

        val stateMapAsString = queryStatesAdapter.toJson(stateMap)
        val lastSentStateAsString = queryStatesAdapter.toJson(lastSentState)
        val script = "qm.calculateDelta($stateMapAsString, $lastSentStateAsString)"
        engineTracker?.trackCall(
            method = "calculateDelta",
            params = mapOf("stateMap" to stateMapAsString, "lastSent" to lastSentStateAsString)
        )

        return evaluate(script).let {
            it as? String ?: throw IllegalArgumentException("calculateDelta returning an incorrect type: $it")
        }
    }

    override fun updateEnvironment(environment: Environment) {
        val engine = engine ?: error("Engine is closed")

        val environmentAsString = environmentAdapter.toJson(environment)
        val script = "qm.updateEnvironment($environmentAsString)"
        engineTracker?.trackCall(
            method = "updateEnvironment",
            params = mapOf("environment" to environmentAsString)
        )
        evaluate(script)
    }

    /**
     * externalState is spliced in raw, like externalStateMap in init. The script must return a
     * String, or IllegalArgumentException is thrown.
     */
    override fun updateExternalState(externalState: String): String {
        val engine = engine ?: error("Engine is closed")
        val script = "qm.updateExternalState($externalState)"
        engineTracker?.trackCall(
            method = "updateExternalState",
            params = mapOf("externalState" to externalState)
        )

        return evaluate(script).let {
            it as? String ?: throw IllegalArgumentException("updateExternalState returning an incorrect type: $it")
        }
    }

    /**
     * Reads qm.c_events, so setEventsCache should come first. The result is kept in qm.cacheState
     * for mergeMigratedStates.
     */
    override fun migrateViaCache(environment: Environment) {
        val engine = engine ?: error("Engine is closed")
        val environmentAsString = environmentAdapter.toJson(environment)
        val script = "qm.cacheState = qm.migrateViaEventsCache($environmentAsString, qm.c_events)"
        engineTracker?.trackCall(
            method = "migrateViaEventsCache",
            params = mapOf(
                "environment" to environmentAsString,
                "eventsCache" to getAttribute("qm.c_events")
            )
        )
        evaluate(script)
    }

    /**
     * Expects migrateDirect and migrateViaCache to have filled l_state, directState and
     * cacheState. The script's result is read as a two-element array of internal and external
     * state, and each half is returned as JSON text.
     */
    override fun mergeMigratedStates(): Pair<String, String> {
        val engine = engine ?: error("Engine is closed")
        val script = "qm.internalAndExternalState = qm.mergeMigratedStates(qm.l_state, qm.directState, qm.cacheState)"
        engineTracker?.trackCall(
            method = "mergeMigratedStates",
            params = mapOf(
                "legacyState" to getAttribute("qm.l_state"),
                "directState" to getAttribute("qm.directState"),
                "cacheState" to getAttribute("qm.cacheState")
            )
        )

        evaluate(script)

        val state = getAttribute("qm.internalAndExternalState[0]")
        val externalState = getAttribute("qm.internalAndExternalState[1]")
        val result = Pair(state, externalState)

        // All migration staging values are cleared once the pair has been read, so a second merge
        // call sees nulls.
        evaluate(
            """
            qm.l_state = null;
            qm.directState = null;
            qm.cacheState = null;
            qm.internalAndExternalState = null;
            """.trimIndent()
        )

        return result
    }

    /**
     * The legacy state is staged on qm.l_state before migration, so mergeMigratedStates can read
     * it later.
     */
    override fun migrateDirect(legacyState: Map<String, StateSyncQueryState>) {
        val engine = engine ?: error("Engine is closed")

        val legacyStateAsString = queryStatesAdapter.toJson(legacyState)
        evaluate("qm.l_state = $legacyStateAsString")

        val script = "qm.directState = qm.migrateDirect(qm.l_state)"
        engineTracker?.trackCall(
            method = "migrateDirect",
            params = mapOf("legacyState" to getAttribute("qm.l_state"))
        )

        evaluate(script)
    }

    override fun close() {
        // exit context for current thread
        if (engine != null) {
            Context.exit()
        }
        engine = null
    }

    private fun createEngine(): JsEngine {
        val context = """""".let {
            // create and initialise JavaScript context
            val c = Context.enter()
            // Level -1 selects Rhino's interpreter instead of generating JVM bytecode.
            c.optimizationLevel = -1
            c.languageVersion = Context.VERSION_1_8
            // initStandardObjects supplies built-ins such as JSON, which getAttribute relies on.
            val scope = c.initStandardObjects()
            JsEngine(c, scope)
        }
        return context
    }

    /**
     * Returns the JSON text of a JavaScript expression, for example the array held in qm.c_events.
     * JSON.stringify(undefined) yields undefined rather than a string, so a missing value throws.
     */
    private fun getAttribute(name: String) =
        evaluateAndReturnString("JSON.stringify($name)")

    private fun evaluateAndReturnString(script: String) =
        evaluate(script).let {
            // Any non-String result throws IllegalArgumentException.
            it as? String
                ?: throw IllegalArgumentException("returning an incorrect type: $it")
        }
}
