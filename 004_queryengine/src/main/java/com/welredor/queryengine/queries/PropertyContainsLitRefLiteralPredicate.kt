/*
 * Element test that holds only when asString of the element equals literal exactly, case included.
 */
package com.welredor.queryengine.queries

internal class PropertyContainsLitRefLiteralPredicate(
    private val predicates: Predicates<Any>,
    private val literal: String
) : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = predicates.asString(it) == literal
}
