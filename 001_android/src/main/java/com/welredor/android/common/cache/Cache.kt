package com.welredor.android.common.cache

/**
 * Holds one value; get returns null when there is none to give.
 */
interface Cache<T : Any> {
    fun get(): T?

    fun set(value: T)
}
