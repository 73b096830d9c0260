/*
 * Adapts Predicates.anyPredicate to an untyped two-argument function, so the interpreter can call
 * it with a property identifier and a predicate list.
 */
package com.welredor.queryengine.interpreter

import com.welredor.queryengine.queries.Predicates
import com.welredor.queryengine.queries.PropertyIdentifier

// Bound reference to Predicates.anyPredicate.
internal class AnyPredicateFunction(private val receiver: Predicates<Any>) : Function2<PropertyIdentifier, List<*>, Function1<*, *>> {
    public override fun invoke(property: PropertyIdentifier, predicates: List<*>): Function1<*, *> {
        // Precondition: each element must be an (Any?) -> Boolean; the cast is unchecked, so
        // nothing verifies it here.
        return receiver.anyPredicate(property.value, predicates as List<(Any?) -> Boolean>)
    }
}
