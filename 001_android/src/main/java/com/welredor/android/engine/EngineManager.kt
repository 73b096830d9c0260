/*
 * Declares an engine manager that provides query state and runs as a Completable.
 */
package com.welredor.android.engine

import io.reactivex.Completable

internal interface EngineManager : QueryStateProvider {
    fun run(): Completable
}
