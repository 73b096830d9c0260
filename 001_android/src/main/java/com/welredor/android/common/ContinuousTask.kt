package com.welredor.android.common

import io.reactivex.Completable

/**
 * A piece of the SDK that keeps working while the Completable from run is subscribed.
 */
interface ContinuousTask {
    fun run(): Completable
}
