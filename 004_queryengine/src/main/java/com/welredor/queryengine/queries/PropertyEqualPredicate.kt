/*
 * Compares the value at propertyPath with the constant n. The kind of n decides whether the value
 * is read as a string, a number or a boolean, or is checked for null.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.PropertyObject
import com.welredor.queryengine.interpreter.QJson

internal class PropertyEqualPredicate(
    private val propertyPath: List<String>,
    private val n: QJson.QJsonPrimitive,
    private val predicates: Predicates<Any>,
) : (PropertyObject<Any>?) -> Boolean {
    override fun invoke(e: PropertyObject<Any>?): Boolean {
        return if (e == null) {
            false
        } else {
            val po = e.getProperty_(propertyPath)

            when (n) {
                is QJson.QJsonPrimitive.QString -> predicates.asString(po) == n.value
                is QJson.QJsonPrimitive.QDouble -> predicates.asNumber(po) == n.value
                is QJson.QJsonPrimitive.QLong -> predicates.asNumber(po) == n.value.toDouble()
                is QJson.QJsonPrimitive.QBoolean -> predicates.asBoolean(po) == n.value
                is QJson.QJsonPrimitive.QNull -> po == null
                else -> throw IllegalArgumentException("invalid property type when comparing properties [$n]")
            }
        }
    }
}
