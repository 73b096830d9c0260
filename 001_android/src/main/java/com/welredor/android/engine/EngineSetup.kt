/*
 * Combines an engine with its input data into one Completable that runs all manager handlers,
 * synchronisers and event processors against that engine. Handlers are built at subscription and
 * merged, and disposing the result closes the engine and shuts down the engine factory's
 * scheduler.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.Completables
import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Completable
import io.reactivex.CompletableSource

internal class EngineSetup(
    private val manager: StateSyncManager
) : (
    Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>
) -> CompletableSource {
    override fun invoke(
        tuple: Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>
    ): CompletableSource {
        val (engine, tpd, lookalikes, segments) = tuple
        // Deferral rebuilds the handlers and rereads the query state repository on every
        // subscription, not at invoke.
        return Completable.defer {
            // When the repository holds no query state, the third-party processor gets
            // EmptyCohorts instead.
            val completables = arrayOf(
                manager.handleQueryStatesChange(engine),
                manager.handleScriptChanges(engine, engine),
                manager.handleIdentityAndSessionChanges(engine, engine),
                manager.serializeQueryStates(engine),
                manager.stateSynchroniser.synchronise(engine, engine, engine),
                manager.legacyStateSynchroniser.synchronise(),
                manager.eventProcessor.process(engine, engine, engine),
                manager.segmentEventProcessor.process(EngineQueryStateProvider(engine)),
                manager.thirdPartyDataEventProcessor.process(
                    manager.queryStateRepository.get()
                        .toOption()
                        .map(ToCohortPairs)
                        .getOrElse(EmptyCohorts),
                    engine
                ),
                manager.handleDataChange(engine, engine, tpd, lookalikes, segments)
            )
            Completables.safeMergeArray(*completables)
        }
            .doOnDispose {
                // Because of the unsubscribeOn below, this runs on the factory scheduler and
                // closes the engine before that scheduler shuts down.
                engine.close()
                manager.engineFactory.scheduler().shutdown()
            }
            .unsubscribeOn(manager.engineFactory.scheduler())
    }
}
