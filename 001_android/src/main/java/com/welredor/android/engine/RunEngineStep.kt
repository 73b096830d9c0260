/*
 * Maps a tuple of engine, third-party data, lookalike data and segments to one Completable that
 * runs every manager handler against that engine together, and tears the engine down when
 * disposed.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable

internal class RunEngineStep(private val manager: EventSyncManager) :
    (Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) -> CompletableSource {
    override fun invoke(tuple: Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>): CompletableSource {
        val (engine, tpd, lookalikes, segments) = tuple
        // Defer builds the handler streams anew per subscription; mergeArray runs them all at once
        // and errors as soon as any one errors.
        return Completable.defer {
            // A null from the repository falls back to an empty string and an empty cohort list
            // for the third-party processor.
            Completable.mergeArray(
                manager.handleQueryStatesChange(engine),
                manager.handleScriptChanges(engine, engine),
                manager.serializeQueryStates(engine),
                manager.eventFetcher.monitor(engine, engine),
                manager.eventProcessor.process(engine, engine, engine),
                manager.segmentEventProcessor.process(object : QueryStateProvider {
                    // Adapts the engine's query state stream to the QueryStateProvider shape the
                    // segment processor takes.
                    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
                        get() = engine.queryStatesObservable.map { it }
                }),
                manager.thirdPartyDataEventProcessor.process(
                    manager.repository.get().toOption().map { it.first to it.second.cohorts() }.getOrElse { "" to emptyList() },
                    engine
                ),
                manager.handleDataChange(engine, engine, tpd, lookalikes, segments)
            )
        }
            .doOnDispose {
                // Runs only on disposal, not on completion or error, and through unsubscribeOn it
                // runs on the factory scheduler that it then shuts down.
                engine.close()
                manager.engineFactory.scheduler().shutdown()
            }
            .unsubscribeOn(manager.engineFactory.scheduler())
    }
}
