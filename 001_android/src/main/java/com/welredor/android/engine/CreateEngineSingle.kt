/*
 * Lifts an already built RhinoEventSyncEngine into a Single that emits it once, typed as the
 * EventSyncEngine supertype.
 */
package com.welredor.android.engine

import com.welredor.android.rhinoengine.RhinoEventSyncEngine
import io.reactivex.Single
import io.reactivex.SingleSource

private object CreateEngineSingle : (RhinoEventSyncEngine) -> SingleSource<out EventSyncEngine> {
    override fun invoke(it: RhinoEventSyncEngine): SingleSource<out EventSyncEngine> = Single.just(it)
}
