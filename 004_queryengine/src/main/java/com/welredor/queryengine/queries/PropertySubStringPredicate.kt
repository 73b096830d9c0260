/*
 * Element test that holds when the element's string form contains sub, ignoring case. A null sub
 * always fails.
 */
package com.welredor.queryengine.queries

internal class PropertySubStringPredicate(
    private val sub: String?,
    private val predicates: Predicates<Any>
) : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean =
        if (sub == null) {
            false
        } else {
            predicates.asString(it)?.contains(sub, ignoreCase = true) ?: false
        }
}
