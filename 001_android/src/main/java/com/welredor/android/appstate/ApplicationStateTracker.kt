/*
 * monitor runs tracking, trimMemory feeds memory levels, close releases resources.
 */
package com.welredor.android.appstate

import io.reactivex.Completable

import java.io.Closeable

internal interface ApplicationStateTracker : Closeable {
    fun monitor(): Completable
    fun trimMemory(level: Int)
}
