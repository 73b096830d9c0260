/*
 * Identity function that returns its argument unchanged, null included.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal object IdFunction : (Any?) -> Any? {

  override fun invoke(a: Any?): Any? = a
}
