package com.welredor.android.engine

import arrow.core.Either
import arrow.core.Tuple4
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState.EventSyncQueryState
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.mapToStateSyncQueryState
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.metrics.Metric
import io.reactivex.SingleSource

private typealias StoredStates = Either<Map<String, EventSyncQueryState>, Map<String, StateSyncQueryState>>

/**
 * The state-sync counterpart of ProcessInitialEvents: seeds the segment processor with the user's
 * stored states, then replays its events.
 */
internal class EventsAndStatesLoader(
    private val manager: StateSyncManager,
    private val userIdAndSessionId: UserIdAndSessionId
) : (Triple<StoredStates, List<EventEntity>, List<Long>>) -> Unit {
    override fun invoke(loaded: Triple<StoredStates, List<EventEntity>, List<Long>>) {
        manager.segmentEventProcessor.initialiseWithUser(userIdAndSessionId.userId, loaded.first.fold({ it }, { it }))
        manager.segmentEventProcessor.processEvents(userIdAndSessionId.userId, loaded.second.asSequence())
    }
}

/**
 * The state-sync counterpart of AwaitSegmentsAndCombine: adds the first segment state.
 */
internal class StatesToSingle(
    private val manager: StateSyncManager
) : (Triple<StoredStates, List<EventEntity>, List<Long>>) ->
    SingleSource<out Tuple4<StoredStates, List<EventEntity>, List<Long>, Pair<String, Set<String>>>> {
    override fun invoke(loaded: Triple<StoredStates, List<EventEntity>, List<Long>>) =
        manager.segmentEventProcessor.segmentStateObservable()
            .firstOrError()
            .map { Tuple4(loaded.first, loaded.second, loaded.third, it) }
}

/**
 * Legacy states migrated on the native engine: it merges them through its events cache. On the
 * Rhino engine the same call merges what both migrations made (FallbackInitialisation).
 */
internal class NativeInitialisation(
    private val engine: StateSyncEngineStateTracker
) : () -> Pair<Map<String, StateSyncQueryState>, String> {
    override fun invoke() = engine.mergeMigratedStates()
}

/**
 * Legacy states given to the Rhino engine directly.
 */
internal class LegacyInitialisation(
    private val engine: StateSyncEngineStateTracker,
    private val legacyStates: Map<String, EventSyncQueryState>
) : () -> Unit {
    override fun invoke() = engine.migrateDirect(legacyStates.mapValues { it.value.mapToStateSyncQueryState() })
}

/**
 * Legacy states migrated on the Rhino engine through its events cache.
 */
internal class LegacyStart(
    private val engine: StateSyncEngineStateTracker,
    private val userIdAndSessionId: UserIdAndSessionId,
    private val tpd: Map<String, List<String>>,
    private val segments: Pair<String, Set<String>>,
    private val lookalikes: LookalikeData
) : () -> Unit {
    override fun invoke() = engine.migrateViaCache(
        userIdAndSessionId.userId,
        userIdAndSessionId.sessionId,
        tpd,
        segments.second,
        lookalikes
    )
}

/**
 * The states of both migrations merged into the new internal and external states.
 */
internal typealias FallbackInitialisation = NativeInitialisation

internal class LegacyInitialisationMetric(private val metric: Metric.Companion) : (Long) -> Metric {
    override fun invoke(millis: Long) = metric.migrationDirectTime(millis)
}

internal class LegacyStartMetric(private val metric: Metric.Companion) : (Long) -> Metric {
    override fun invoke(millis: Long) = metric.migrationViaCacheTime(millis)
}

internal class FallbackInitialisationMetric(private val metric: Metric.Companion) : (Long) -> Metric {
    override fun invoke(millis: Long) = metric.mergeStatesMigrationTime(millis)
}
