/*
 * Runs the same checks as IsEqualPredicate, case for case, but negated. A conversion of p that
 * yields null therefore counts as unequal, and QNull accepts any non-null p.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.interpreter.QJson

internal class IsNotEqualPredicate(
  private val n: QJson.QJsonPrimitive,
  private val predicates: Predicates<Any>
) : (Any?) -> Boolean {

  override fun invoke(p: Any?): Boolean = when (val q = n) {
    is QJson.QJsonPrimitive.QString -> predicates.asString(p) != q.value
    is QJson.QJsonPrimitive.QDouble -> predicates.asNumber(p) != q.value
    is QJson.QJsonPrimitive.QLong -> predicates.asNumber(p) != q.value.toDouble()
    is QJson.QJsonPrimitive.QBoolean -> predicates.asBoolean(p) != q.value
    is QJson.QJsonPrimitive.QNull -> p != null
  }
}
