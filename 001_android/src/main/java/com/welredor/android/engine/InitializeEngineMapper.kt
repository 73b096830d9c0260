/*
 * Gathers everything a newly created engine needs before it runs, then hands back the engine with
 * part of what was gathered. Starting from the current session, it builds single-value sources for
 * the script, the user's query states and events with segments, third-party data, lookalike data,
 * connectivity and the event cache limit. It zips them, records initialisation metrics on the
 * engine's own scheduler, and then switches to the IO scheduler to shrink the result to a
 * four-part tuple.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.Tuple9
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher
import io.reactivex.SingleSource
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers

internal class InitializeEngineMapper(
    private val manager: EventSyncManager
) : (EventSyncEngine) -> SingleSource<out Tuple4<EventSyncEngine,
    Map<String, List<String>>,
    LookalikeData,
    Pair<String, Set<String>>>> {

    override fun invoke(engine: EventSyncEngine):
        SingleSource<out Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> {

        // Only the first session emitted is used; if that stream completes without emitting,
        // initialisation fails with an error rather than waiting.
        return manager.sessionIdProvider.sessionIdObservable().firstOrError()
            .flatMap { it ->
                val loadedScript = manager.scriptProvider.script.firstOrError()
                    .printDeveloperMessageOnError(manager.logger, "fetching script")
                    .printDeveloperMessageOnSuccess(manager.logger) { "Fetched script" }

                // The loaded events are processed as a side effect first, and only then are
                // segments awaited and combined into a triple of query states, events and
                // segments.
                val loadedQueryStatesAndEvents = manager.getEventsAndQueryStatesForUser(it.userId)
                    .doOnSuccess(ProcessInitialEvents(manager, it))
                    .flatMap(AwaitSegmentsAndCombine(manager))

                val tpd = manager.thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError()
                val lookalikes = manager.lookalikeProvider.lookalikeData().firstOrError()
                // Only the first connectivity value counts, mapped to the Boolean online flag that
                // the zip below expects.
                val networkStatus = manager.networkConnectivityProvider.observable.firstOrError().map(IsConnected)
                val maxCachedEvents = manager.configProvider.configuration.firstOrError().map { config -> config.eventsCacheSizeLimit }

                // The zip waits for all six sources and fails as soon as any one fails; the
                // session is slotted in as the second of nine values.
                Singles.zip(
                    loadedScript,
                    loadedQueryStatesAndEvents,
                    tpd,
                    lookalikes,
                    networkStatus,
                    maxCachedEvents
                )
                { script: String,
                  queryStatesEventsAndSegments: Triple<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents, Pair<String, Set<String>>>,
                  thirdPartyData: Map<String, List<String>>,
                  lookalikeData: LookalikeData,
                  isOnline: Boolean,
                  eventsCacheSizeLimit: Int ->
                    Tuple9(
                        script,
                        it,
                        queryStatesEventsAndSegments.first,
                        queryStatesEventsAndSegments.second,
                        thirdPartyData,
                        lookalikeData,
                        queryStatesEventsAndSegments.third,
                        isOnline,
                        eventsCacheSizeLimit
                    )
                }
                    .observeOn(engine.engineScheduler())
                    .doOnSuccess(TrackInitialisationMetrics(manager, engine))
            }.observeOn(Schedulers.io())
            .map { tuple9 ->
                tuple9.run {
                    // Of the nine values only the third-party data, lookalike data and segments
                    // (e, f, g) are kept beside the engine; the others reach only the metrics step
                    // above.
                    Tuple4(
                        a = engine,
                        b = e,
                        c = f,
                        d = g
                    )
                }
            }
    }
}
