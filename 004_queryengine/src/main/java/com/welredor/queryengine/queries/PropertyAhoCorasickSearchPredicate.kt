/*
 * Tests a property object by reading the value at path ps, turning it into a string and passing it
 * with fsm to predicates.ahoCorasickSearch, whose answer becomes the result.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject

internal class PropertyAhoCorasickSearchPredicate(
    private val ps: List<String>,
    private val predicates: Predicates<Any>,
    private val fsm: FSMIdentifier,
) : (PropertyObject<Any>?) -> Boolean {
    override fun invoke(p: PropertyObject<Any>?): Boolean {
        return if (p != null) {
            val property = p.getProperty_(ps)
            if (property != null) {
                // A value that asString cannot render as a string fails the test. A null object or
                // a missing property fails too.
                val s = predicates.asString(property)
                if (s != null) {
                    predicates.ahoCorasickSearch(fsm, s)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }
}
