/*
 * Implements both the recording and providing sides of debug action tracking without doing
 * anything: each recording callback ignores its arguments and returns at once, and nothing is
 * stored, so callers can record unconditionally.
 */
package com.welredor.android.debug

import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoOpDebugAction : DebugActionRecorder, DebugActionProvider {
    /**
     * An empty flow completes without emitting, so collectors never receive even an empty list.
     */
    override val debugActions: Flow<List<DebugAction>> = emptyFlow()

    override suspend fun onEventsTracked(events: List<EventTracked>) {
    }

    override suspend fun onEventsPublished(events: List<EventPublished>) {
    }

    override suspend fun onIdentification(
        alias: String,
        tag: String,
        priority: Int?,
        expiry: Date?,
        insertionResult: Identification.InsertionResult
    ) {
    }

    override suspend fun onIdentityPublished(
        alias: String,
        tag: String,
        priority: Int?,
        serverResponse: ServerResponse
    ) {
    }

    override suspend fun onAdRequestTargeted(provider: String, cohortsAttached: List<String>) {
    }

    override suspend fun onCohortsUpdated(currentCohorts: List<String>) {

    }
}
