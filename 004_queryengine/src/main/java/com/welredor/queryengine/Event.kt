/*
 * Describes a named, timed event whose properties are read through PropertyObject.
 */
package com.welredor.queryengine

public interface Event<P> : PropertyObject<P> {
    public val name: String
    public val time: Long
    public val sessionId: String?
    public val viewId: String?
}
