/*
 * Lets query code handle values of type P generically, walking property paths and array elements
 * and converting values to primitive, time or object forms.
 */
package com.welredor.queryengine

public interface PropertyType<P> {
    public fun getProperty(value: P, path: List<String>): P?

    public fun asNumber(value: P): Double?

    public fun asString(value: P): String?

    public fun asBoolean(value: P): Boolean?

    public fun asTime(value: P): Long?

    public fun asPropertyObject(value: P): PropertyObject<P>?

    public fun arrayLength(value: P): Int?

    public fun arrayIndex(value: P, index: Int): P?
}
