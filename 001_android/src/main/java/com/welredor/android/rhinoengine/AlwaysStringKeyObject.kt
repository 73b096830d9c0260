package com.welredor.android.rhinoengine

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.TopLevel

/**
 * NativeObject that wraps put and get method calling... toString()'s anything that
 * would typically be a number (to a string) before get or set of member variables.
 *
 * @param scope: Parent to this Scriptable... aka the global scope
 */
internal class AlwaysStringKeyObject(scope: Scriptable) : NativeObject() {

    /**
     * The parent is the given scope, and the prototype is then replaced with that scope's
     * Object.prototype so ordinary object methods resolve.
     */
    init {
        ScriptRuntime.setObjectProtoAndParent(this, scope)
        // Set the object prototype to scope's builtin Object.prototype.
        prototype = TopLevel.getBuiltinPrototype(scope, TopLevel.Builtins.Object)
    }

    /**
     * Integer indexes become string keys, so obj[1] and obj["1"] share one named slot.
     */
    override fun get(index: Int, start: Scriptable?): Any = super.get(index.toString(), start)

    override fun put(index: Int, start: Scriptable?, value: Any?) = super.put(index.toString(), start, value)
}
