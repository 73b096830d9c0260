/*
 * Maps running dependencies to the Completable returned by their initialise call.
 */
package com.welredor.android.internal

import io.reactivex.Completable

internal object InitialiseDependencies : (RunningDependencies) -> Completable {
    override fun invoke(it: RunningDependencies) =
        it.initialise()
}
