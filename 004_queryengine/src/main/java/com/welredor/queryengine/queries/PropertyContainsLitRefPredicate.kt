/*
 * Tests a property object by passing the value at propertyPath and a
 * PropertyContainsLitRefLiteralPredicate built for literal to predicates.arrayExists, and returns
 * that answer.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class PropertyContainsLitRefPredicate(
    private val propertyPath: List<String>,
    private val predicates: Predicates<Any>,
    private val literal: String
) : (PropertyObject<Any>?) -> Boolean {
    override fun invoke(p: PropertyObject<Any>?): Boolean {
        // A null object and a missing property both give false.
        val property = p?.getProperty_(propertyPath)
        return if (property != null) {
            predicates.arrayExists(property, PropertyContainsLitRefLiteralPredicate(predicates, literal))
        } else {
            false
        }
    }
}
