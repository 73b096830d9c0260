/*
 * General form of the contains test. The value at propertyPath and the given compare function go
 * to predicates.arrayExists. A null object or a missing property gives false.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class PropertyContainsPredicate(
    private val propertyPath: List<String>,
    private val predicates: Predicates<Any>,
    private val compare: (Any?) -> Boolean
) : (PropertyObject<Any>?) -> Boolean {
    override fun invoke(p: PropertyObject<Any>?): Boolean {
        val property = p?.getProperty_(propertyPath)
        return if (property != null) {
            predicates.arrayExists(property, compare)
        } else {
            false
        }
    }
}
