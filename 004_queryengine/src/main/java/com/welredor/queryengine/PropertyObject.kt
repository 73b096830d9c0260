package com.welredor.queryengine

/**
 * An object whose properties are read by path. getProperty reads from the object's top level,
 * for example ["properties", "category"]; getProperty_ reads relative to its "properties".
 */
public interface PropertyObject<P> {
    public fun getProperty(path: List<String>): P?

    public fun getProperty_(path: List<String>): P?
}
