/*
 * Implements NamedRepositoryAdapter by passing its fixed name as the key on every
 * RepositoryAdapter call, so callers never supply it.
 */
package com.welredor.android.common

internal class NamedRepositoryAdapterImpl<T>(
  val name: String,
  val repository: RepositoryAdapter<T>
): NamedRepositoryAdapter<T> {

  override fun get(): T? = repository.get(name)
  override fun store(value: T?) = repository.store(name, value)
  override fun getRaw(): String? = repository.getRaw(name)
}
