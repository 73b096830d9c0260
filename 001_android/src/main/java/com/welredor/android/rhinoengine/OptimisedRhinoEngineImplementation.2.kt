package com.welredor.android.rhinoengine

import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

private fun Environment.toNativeObject(context: Context, scope: Scriptable): Scriptable {
    val environmentMap: AlwaysStringKeyObject = AlwaysStringKeyObject(scope)

    // A null sessionId or viewId leaves the key undefined on the object instead of setting it to
    // null.
    sessionId?.let { environmentMap.defineProperty("sessionId", sessionId, ScriptableObject.EMPTY) }
    viewId?.let { environmentMap.defineProperty("viewId", viewId, ScriptableObject.EMPTY) }
    // A value that is not a map still defines the key, with a null value.
    segments?.let { environmentMap.defineProperty("segments", (it as? Map<String, Any>)?.toNativeJs(context, scope), ScriptableObject.EMPTY) }
    lookalikeModels?.let { environmentMap.defineProperty("lookalikeModels", (it as? Map<String, Any>)?.toNativeJs(context, scope), ScriptableObject.EMPTY) }

    return environmentMap
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    val properties: AlwaysStringKeyObject = AlwaysStringKeyObject(scope)

    keys.forEach { key ->
        val value = get(key)
        // Maps, lists and query states are converted recursively, and any other value is stored
        // unconverted.
        when (value) {
            is Map<*, *> -> properties.defineProperty(key, (value as Map<String, Any?>).toNativeJs(context, scope), ScriptableObject.EMPTY)
            is List<*> -> properties.defineProperty(key, (value as List<Any>).toNativeJs(context, scope), ScriptableObject.EMPTY)
            is StateSyncQueryState -> properties.defineProperty(key, value.toNativeJs(context, scope), ScriptableObject.EMPTY)
            else -> properties.defineProperty(key, value, ScriptableObject.EMPTY)
        }
    }

    return properties
}

private fun StateSyncQueryState.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    val o: ScriptableObject = AlwaysStringKeyObject(scope)

    o.defineProperty("checksum", checksum, ScriptableObject.EMPTY)
    // State goes through mapQueryState, so a value that is not a map, list, number, string or
    // boolean becomes null.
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

private fun Event.toNativeObject(context: Context, scope: Scriptable): Scriptable {
    val eventMap: ScriptableObject = AlwaysStringKeyObject(scope)

    // Event keys use session_id and view_id, unlike the camelCase keys on the environment object.
    eventMap.defineProperty("name", name, ScriptableObject.EMPTY)
    eventMap.defineProperty("properties", properties.toNativeJs(context, scope), ScriptableObject.EMPTY)
    eventMap.defineProperty("time", time, ScriptableObject.EMPTY)
    eventMap.defineProperty("session_id", sessionId, ScriptableObject.EMPTY)
    eventMap.defineProperty("view_id", viewId, ScriptableObject.EMPTY)

    return eventMap
}

private fun List<Any>.toNativeJs(context: Context, scope: Scriptable): Scriptable {
    // Unsupported elements become null rather than being dropped, so the array keeps the list's
    // length and indexes.
    return context.newArray(scope, this.map { it.mapQueryState(context, scope) }.toTypedArray())
}

/**
 * Every event and its properties are converted, with each object created in the given scope.
 */
internal fun List<Event>.toNativeArray(context: Context, scope: Scriptable): Scriptable =
    context.newArray(scope, this.map { it.toNativeObject(context, scope) }.toTypedArray())

@Suppress("UNCHECKED_CAST")
private fun <T> castOrNull(from: Any?): T? =
    try {
        from as T
    } catch (e: ClassCastException) {
        null
    }
