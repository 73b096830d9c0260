/*
 * Hosts a JavaScript query engine in a Rhino context that runs in interpreter mode, turning Kotlin
 * models into JS objects and calling functions on a script-created `qm` object. The expected call
 * order is: setCallbacks exposes the SDK global; create evaluates the script and calls its global
 * create to obtain qm; setEventsCache and updateInternalState stage the inputs; then init consumes
 * those inputs and nulls them. Migration runs migrateDirect and migrateViaCache, and then
 * mergeMigratedStates reads all three migration states and clears them. The optional tracker gets
 * a JSON copy of each call's inputs, and every method except setCallbacks and close throws once
 * close has run.
 */
package com.welredor.android.rhinoengine

import androidx.annotation.Keep
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.json.JsonParser
import com.welredor.android.engine.model.QueryState.StateSyncQueryState

@Suppress("TooManyFunctions")
class OptimisedRhinoEngineImplementation(private val engineTracker: EngineTracker?) : EngineImplementation {

    /**
     * Pairs the Rhino Context entered during construction with the standard-object scope that
     * every conversion and JS call uses.
     */
    private data class JsEngine(val context: Context, val scope: ScriptableObject)

    // Called from JS
    @Keep
    private interface EngineCallbackInterface {
        fun state_change(updatedQueries: String)
        fun errors(errors: String)
    }

    /**
     * Runs during construction, so Context.enter binds the context to the constructing thread, and
     * Rhino ties a Context to the thread that entered it.
     */
    private val engine: JsEngine = createEngine()

    private var isClosed = false
    /**
     * internalState and cachedEvents start as an empty object and an empty array, so init still
     * gets valid arguments if their setters were never called.
     */
    private var internalState: Scriptable? =
        engine.context.newObject(engine.scope)
    private var cachedEvents: Scriptable? =
        engine.context.newArray(engine.scope, emptyArray())
    /**
     * These three start empty and are filled by migrateDirect and migrateViaCache;
     * mergeMigratedStates passes them to JS and then drops them.
     */
    private var legacyState: Scriptable? =
        engine.context.newObject(engine.scope)
    private var directState: Scriptable? =
        engine.context.newObject(engine.scope)
    private var cacheState: Scriptable? =
        engine.context.newObject(engine.scope)

    /**
     * Assigned only in create, so init, getQueryIds and the other qm calls throw
     * UninitializedPropertyAccessException if create has not run.
     */
    private lateinit var qm: ScriptableObject

    override fun setCallbacks(
        stateChange: (String) -> Unit,
        errors: (String) -> Unit
    ) {
        val engineInterface: EngineCallbackInterface = object : EngineCallbackInterface {
            override fun state_change(updatedQueries: String) {
                // State deltas are tracked before being forwarded, while errors are forwarded
                // untracked.
                engineTracker?.trackCall("state_change", mapOf("delta" to updatedQueries))
                stateChange.invoke(updatedQueries)
            }

            override fun errors(errorMessage: String) {
                errors.invoke(errorMessage)
            }
        }
        // javaToJS wraps the Kotlin object so that script can call its methods, and the wrapper
        // becomes the global SDK.
        val wrappedEngineInterface = Context.javaToJS(engineInterface, engine.scope)

        ScriptableObject.putProperty(engine.scope, "SDK", wrappedEngineInterface)
    }

    override fun evaluate(script: String): Any {
        assertEngineNotClosed()

        return engine.context.evaluateString(engine.scope, script, "<script>", 1, null) ?: Unit
    }

    override fun create(script: String) {
        assertEngineNotClosed()

        // Points globalThis at the top-level scope as a constant, so script that refers to
        // globalThis sees this scope.
        engine.scope.defineProperty(
            "globalThis", engine.scope, ScriptableObject.CONST
        )

        engine.context.evaluateString(engine.scope, script, "<script>", 1, null)

        // The script must define a global function named create; anything else at that name makes
        // this cast throw ClassCastException.
        val createFunction = (engine.scope["create", engine.scope] as Function)

        // Calls create with no arguments and the scope as this, stores the result as global qm,
        // and reads it back as a ScriptableObject.
        val qm = createFunction.call(engine.context, engine.scope, engine.scope, emptyArray())
        engine.scope.put("qm", engine.scope, qm)
        this.qm = (engine.scope["qm", engine.scope] as ScriptableObject)
        engineTracker?.trackCall("script", mapOf("js" to script))
    }

    override fun init(environment: Environment, externalStateMap: String) {
        assertEngineNotClosed()

        val nativeEnvironment = environment.toNativeObject(engine.context, engine.scope)

        // The parsed external state map is attached to qm before init runs.
        ScriptableObject.putProperty(qm, "extStateMap", parseJson(externalStateMap))

        // Passes the staged state and event cache, or the empty defaults, along with the converted
        // environment.
        callQmFunction("init", internalState, nativeEnvironment, cachedEvents)

        engineTracker?.let {
            // Stringified after the JS call, so the tracked strings show these objects as init
            // left them.
            val environmentAsString = stringify(nativeEnvironment, engine)
            val internalStateAsString = stringify(internalState, engine)
            val eventHistoryAsString = stringify(cachedEvents, engine)
            it.trackCall(
                "init",
                mapOf(
                    "internal_state" to internalStateAsString,
                    "environment" to environmentAsString,
                    "event_history" to eventHistoryAsString
                )
            )
        }

        // release references as early as possible so the GC can clean up.
        @Suppress("UNUSED_VALUE")
        internalState = null
        // After this, a later init passes null for both unless setEventsCache and
        // updateInternalState are called again; the tracker then records "{}".
        @Suppress("UNUSED_VALUE")
        cachedEvents = null
    }

    override fun setEventsCache(events: List<Event>) {
        assertEngineNotClosed()

        // Replaces the staged event cache, which both init and migrateViaCache read.
        cachedEvents = events.toNativeArray(engine.context, engine.scope)
    }

    override fun updateInternalState(internalState: Map<String, QueryState.StateSyncQueryState>) {
        assertEngineNotClosed()

        this.internalState = internalState.toNativeJs(engine.context, engine.scope)
    }

    override fun getQueryIds(): Set<String> {
        assertEngineNotClosed()

        val result = callQmFunction("queryIds")

        // The JS result must be an array of strings; duplicate ids collapse in the Set.
        @Suppress("UNCHECKED_CAST")
        val list = (Context.jsToJava(result, List::class.java) as List<String>)

        return list.toSet()
    }

    override fun processEvents(events: List<Event>) {
        assertEngineNotClosed()

        // The native array is built once and reused for both the call and tracking.
        val nativeEvents =
            events.toNativeArray(engine.context, engine.scope)

        callQmFunction("process", nativeEvents)
        engineTracker?.let {
            val eventsAsString = stringify(nativeEvents, engine)
            it.trackCall("process", mapOf("events" to eventsAsString))
        }
    }

    override fun calculateDelta(
        stateMap: Map<String, QueryState.StateSyncQueryState>,
        lastSentState: Map<String, QueryState.StateSyncQueryState>
    ): String {
        assertEngineNotClosed()

        val nativeStateMap = stateMap.toNativeJs(engine.context, engine.scope)
        val nativeLastSentState = lastSentState.toNativeJs(engine.context, engine.scope)

        val result = callQmFunction("calculateDelta", nativeStateMap, nativeLastSentState)
        engineTracker?.let {
            val stateMapAsString = stringify(nativeStateMap, engine)
            val lastSentStateAsString = stringify(nativeLastSentState, engine)
            it.trackCall("calculateDelta", mapOf("stateMap" to stateMapAsString, "lastSent" to lastSentStateAsString))
        }

        // A non-string result, including JS null, throws with the offending value in the message.
        return result as? String
            ?: throw IllegalArgumentException("calculateDelta returning an incorrect type: $result")
    }

    override fun updateEnvironment(environment: Environment) {
        assertEngineNotClosed()

        val nativeEnvironment = environment.toNativeObject(engine.context, engine.scope)

        callQmFunction("updateEnvironment", nativeEnvironment)
        engineTracker?.let {
            val environmentAsString = stringify(nativeEnvironment, engine)
            it.trackCall(
                "updateEnvironment",
                mapOf("environment" to environmentAsString)
            )
        }
    }

    override fun updateExternalState(externalState: String): String {
        assertEngineNotClosed()

        // Found with getProperty, which searches qm's prototype chain, and called directly because
        // its argument is parsed JSON rather than a Scriptable, which callQmFunction's vararg
        // cannot carry.
        val updateFunction = ScriptableObject.getProperty(qm, "updateExternalState") as Function
        val result = updateFunction.call(engine.context, engine.scope, qm, arrayOf<Any?>(parseJson(externalState)))

        engineTracker?.trackCall("updateExternalState", mapOf("externalState" to externalState))

        return result as? String
            ?: throw IllegalArgumentException("updateExternalState returning an incorrect type: $result")
    }

    override fun migrateViaCache(environment: Environment) {
        assertEngineNotClosed()

        val nativeEnvironment = environment.toNativeObject(engine.context, engine.scope)

        // Reads cachedEvents, which init clears, so run it before init or after a fresh
        // setEventsCache; the result must be a JS object.
        cacheState = callQmFunction("migrateViaEventsCache", nativeEnvironment, cachedEvents) as Scriptable
        engineTracker?.trackCall(
            "migrateViaEventsCache",
            mapOf("environment" to stringify(nativeEnvironment, engine), "eventsCache" to stringify(cachedEvents, engine))
        )
    }

    override fun mergeMigratedStates(): Pair<String, String> {
        assertEngineNotClosed()

        // The JS must return an array whose element 0 is the merged state and element 1 the
        // external state; each element is serialised separately.
        val mergedStates = callQmFunction("mergeMigratedStates", legacyState, directState, cacheState) as NativeArray

        val state = NativeJSON.stringify(engine.context, engine.scope, mergedStates[0], null, null) as String
        val externalState = NativeJSON.stringify(engine.context, engine.scope, mergedStates[1], null, null) as String

        engineTracker?.trackCall(
            "mergeMigratedStates",
            mapOf("legacyState" to stringify(legacyState, engine), "directState" to stringify(directState, engine), "cacheState" to stringify(cacheState, engine))
        )

        /*
            Set to null so GC can tidy up.
         */
        @Suppress("UNUSED_VALUE")
        legacyState = null

        @Suppress("UNUSED_VALUE")
        directState = null

        @Suppress("UNUSED_VALUE")
        cacheState = null

        // First is the state JSON and second is the external state JSON.
        return state to externalState
    }

    override fun migrateDirect(legacyState: Map<String, QueryState.StateSyncQueryState>) {
        assertEngineNotClosed()

        val nativeLegacyState = legacyState.toNativeJs(engine.context, engine.scope)

        // The converted legacy input is kept for mergeMigratedStates alongside the migrateDirect
        // result.
        this.legacyState = nativeLegacyState
        val directState = callQmFunction("migrateDirect", nativeLegacyState) as Scriptable

        engineTracker?.trackCall(
            "migrateDirect",
            mapOf("legacyState" to stringify(nativeLegacyState, engine))
        )
        this.directState = directState
    }

    override fun close() {
        if (isClosed) return

        // Leaves the context entered in createEngine; the flag turns a second close into a no-op
        // instead of a second exit.
        Context.exit()
        isClosed = true
    }

    /**
     * Will set `this` to `qm` when calling the JS function.
     *
     * @param functionName name of function available in `qm` object. `qm` is the JS variable that has all the JS Engine functions available.
     * All its parameters are Scriptable, so you must convert to a JS object first.
     */
    private fun callQmFunction(functionName: String, vararg params: Scriptable?): Any {
        // Looks only on qm's prototype, not on qm itself, so the JS functions must live there;
        // they run with qm as this and the params as arguments.
        val qmFunction = qm.prototype[functionName, qm.prototype] as Function
        return qmFunction.call(engine.context, engine.scope, qm, params)
    }

    private fun createEngine(): JsEngine {
        val context = Context.enter()

        // -1 makes Rhino interpret scripts instead of generating JVM bytecode, which Android
        // cannot load at runtime.
        context.optimizationLevel = -1 // Forced interpreter mode.
        context.languageVersion = Context.VERSION_1_8

        // Creates the global scope with the standard built-ins, such as Object, Array and JSON,
        // that the conversions and NativeJSON rely on.
        val scope = context.initStandardObjects()

        return JsEngine(context, scope)
    }

    private fun assertEngineNotClosed() {
        check(!isClosed) { "Engine is closed" }
    }

    private fun parseJson(json: String): Any? {
        // Turns a JSON string into JS values in this scope; malformed input makes Rhino's parser
        // throw.
        return JsonParser(engine.context, engine.scope).parseValue(json)
    }

    private fun stringify(
        scriptable: Scriptable?,
        engine: JsEngine
    ): String {
        // A null object, such as a state cleared after init, is recorded as "{}".
        return scriptable?.let { NativeJSON.stringify(engine.context, engine.scope, it, null, null) as String }
            ?: "{}"
    }
}

/**
 * Only non-null fields become properties. For segments and lookalikeModels, a Map is converted
 * recursively and any other value yields a null property.
 */
private fun Environment.toNativeObject(context: Context, scope: Scriptable): Scriptable {
    val environmentMap: AlwaysStringKeyObject = AlwaysStringKeyObject(scope)

    sessionId?.let { environmentMap.defineProperty("sessionId", sessionId, ScriptableObject.EMPTY) }
    viewId?.let { environmentMap.defineProperty("viewId", viewId, ScriptableObject.EMPTY) }
    segments?.let { environmentMap.defineProperty("segments", (it as? Map<String, Any>)?.toNativeJs(context, scope), ScriptableObject.EMPTY) }
    lookalikeModels?.let { environmentMap.defineProperty("lookalikeModels", (it as? Map<String, Any>)?.toNativeJs(context, scope), ScriptableObject.EMPTY) }

    return environmentMap
}

/**
 * Converts recursively: nested maps become JS objects, lists become JS arrays, query states become
 * four-field objects, and any other value is stored as it is.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    val properties: AlwaysStringKeyObject = AlwaysStringKeyObject(scope)

    keys.forEach { key ->
        val value = get(key)
        when (value) {
            is Map<*, *> -> properties.defineProperty(key, (value as Map<String, Any?>).toNativeJs(context, scope), ScriptableObject.EMPTY)
            is List<*> -> properties.defineProperty(key, (value as List<Any>).toNativeJs(context, scope), ScriptableObject.EMPTY)
            is StateSyncQueryState -> properties.defineProperty(key, value.toNativeJs(context, scope), ScriptableObject.EMPTY)
            else -> properties.defineProperty(key, value, ScriptableObject.EMPTY)
        }
    }

    return properties
}

/**
 * state goes through mapQueryState, so a state value that is not a map, list, number, string or
 * boolean becomes null.
 */
private fun StateSyncQueryState.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    val o: ScriptableObject = AlwaysStringKeyObject(scope)

    o.defineProperty("checksum", checksum, ScriptableObject.EMPTY)
    o.defineProperty("state", state.mapQueryState(context, scope), ScriptableObject.EMPTY)
    o.defineProperty("result", result.toNativeJs(context, scope), ScriptableObject.EMPTY)
    o.defineProperty("activations", activations.toNativeJs(context, scope), ScriptableObject.EMPTY)

    return o
}

// Converts maps and lists to JS objects, keeps primitives and drops anything else
private fun Any?.mapQueryState(context: Context, scope: Scriptable) =
    when (this) {
        is Map<*, *> -> castOrNull<Map<String, Any>>(this)?.toNativeJs(context, scope)
        is List<*> -> castOrNull<List<Any>>(this)?.toNativeJs(context, scope)
        is Number, is String, is Boolean -> this
        else -> null
    }

/**
 * Session and view ids are exposed to JS under the snake_case keys session_id and view_id.
 */
private fun Event.toNativeObject(context: Context, scope: Scriptable): Scriptable {
    val eventMap: ScriptableObject = AlwaysStringKeyObject(scope)

    eventMap.defineProperty("name", name, ScriptableObject.EMPTY)
    eventMap.defineProperty("properties", properties.toNativeJs(context, scope), ScriptableObject.EMPTY)
    eventMap.defineProperty("time", time, ScriptableObject.EMPTY)
    eventMap.defineProperty("session_id", sessionId, ScriptableObject.EMPTY)
    eventMap.defineProperty("view_id", viewId, ScriptableObject.EMPTY)

    return eventMap
}

private fun List<Any>.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    // Each element goes through mapQueryState, so unsupported entries become null and the array
    // keeps its length; for example, listOf(1, "a", Any()) becomes [1, "a", null].
    return context.newArray(scope, this.map { it.mapQueryState(context, scope) }.toTypedArray())
}

/**
 * Each event becomes an AlwaysStringKeyObject with its five fields, collected into a JS array.
 */
internal fun List<Event>.toNativeArray(context: Context, scope: Scriptable): Scriptable =
    context.newArray(scope, this.map<Event, Any> { it.toNativeObject(context, scope) }.toTypedArray())

@Suppress("UNCHECKED_CAST")
private fun <T> castOrNull(from: Any?): T? =
    try {
        from as T
    } catch (e: ClassCastException) {
        null
    }
