package com.welredor.android.internal

/**
 * The callback of the TriggersProvider calls.
 */
interface Method<T> {
    operator fun invoke(p1: T)
}
