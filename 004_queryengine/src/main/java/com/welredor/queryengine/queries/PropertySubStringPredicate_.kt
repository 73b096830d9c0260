/*
 * Tests a property object by reading the value at propertyPath and checking, ignoring case,
 * whether its string form contains sub. A null sub fails at once.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class PropertySubStringPredicate_(
    private val sub: String?,
    private val predicates: Predicates<Any>,
    private val propertyPath: List<String>
) : (PropertyObject<Any>?) -> Boolean {
    override fun invoke(p: PropertyObject<Any>?): Boolean =
        if (sub == null) false else {
            // A null object makes the argument null. Any null that asString returns gives false.
            val x = predicates.asString(p?.getProperty_(propertyPath))

            if (x == null) {
                false
            } else {
                x.contains(sub, ignoreCase = true)
            }
        }
}
