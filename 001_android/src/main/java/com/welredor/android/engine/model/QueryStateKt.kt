@file:JvmName("QueryStateKt")

package com.welredor.android.engine.model

/**
 * Returns keys in the map's iteration order; an empty map gives an empty list.
 */
fun Map<String, QueryState>.cohorts(): List<String> {
    return positiveSegments()
        .map { it.key }
        .toList()
}

/**
 * The segment check runs first because segmentResult is only meaningful for segments.
 */
private fun Map<String, QueryState>.positiveSegments(): Sequence<Map.Entry<String, QueryState>> {
    return entries.asSequence()
        .filter { it.value.isSegment() }
        .filter { it.value.segmentResult() }
}

/**
 * Converts an EventSync query state into a StateSync query state.
 */
internal fun QueryState.EventSyncQueryState.mapToStateSyncQueryState(): QueryState.StateSyncQueryState =
    QueryState.StateSyncQueryState(
        // Only the first 10 characters of the checksum are kept
        checksum = checksum.take(10),
        state = state,
        result = result,
        activations = activations,
    )
