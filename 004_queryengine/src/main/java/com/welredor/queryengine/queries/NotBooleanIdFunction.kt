/*
 * Negates a Boolean and maps null to false rather than true.
 */
package com.welredor.queryengine.queries

@Suppress("UNCHECKED_CAST")
internal object NotBooleanIdFunction : (Boolean?) -> Boolean {

  override fun invoke(value: Boolean?): Boolean {
    return value?.not() ?: false
  }
}
