/*
 * Consumer that unpacks a triple of a tpd map, lookalike data and a string-and-segments pair, then
 * hands them to the state tracker in one updateData call.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.LookalikeData

import kotlin.Triple

internal class EngineDataUpdater(
    private val engine: EventSyncEngineStateTracker
) : (Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) -> Unit {
    override fun invoke(triple: Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) {
        val (tpd, lookalike, segments) = triple
        // The pair is split so its string goes first and its set last, around tpd and lookalike.
        engine.updateData(segments.first, tpd, lookalike, segments.second)
    }
}
