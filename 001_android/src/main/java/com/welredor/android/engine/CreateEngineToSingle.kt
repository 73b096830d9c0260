/*
 * Wraps a StateSyncEngine in Single.just, giving an Rx source that emits that same engine once.
 */
package com.welredor.android.engine

import io.reactivex.Single
import io.reactivex.SingleSource

internal object CreateEngineToSingle : (StateSyncEngine) -> SingleSource<out StateSyncEngine> {
    override fun invoke(engine: StateSyncEngine): SingleSource<out StateSyncEngine> {
        return Single.just(engine)
    }
}
