/*
 * Declares storage bound to one fixed name, with get, store and raw string access.
 */
package com.welredor.android.common

interface NamedRepositoryAdapter<T> {
  fun get(): T?

  fun store(value: T?)

  fun getRaw(): String?
}
