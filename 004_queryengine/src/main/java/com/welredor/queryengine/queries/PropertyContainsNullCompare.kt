/*
 * Element test that holds only when the value it is given is null.
 */
package com.welredor.queryengine.queries

internal object PropertyContainsNullCompare : (Any?) -> Boolean {
    override fun invoke(p: Any?): Boolean = p == null
}
