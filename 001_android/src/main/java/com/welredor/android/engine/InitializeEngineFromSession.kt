/*
 * Takes the first user and session id pair the provider emits, builds and starts the engine for it
 * through InitializeEngineFromUser, then moves to the io scheduler and keeps only the engine,
 * third-party data, lookalikes and segments.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers

internal class InitializeEngineFromSession(private val manager: StateSyncManager) : Function1<StateSyncEngine, SingleSource<out Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>>> {
    /**
     * firstOrError makes the chain fail if the session stream completes without emitting anything.
     */
    override fun invoke(engine: StateSyncEngine): SingleSource<out Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        manager
            .sessionIdProvider
            .sessionIdObservable()
            .firstOrError()
            .flatMap(InitializeEngineFromUser(manager, engine))
            .observeOn(Schedulers.io())
            .map(InitializeEngineTuple(engine))
}
