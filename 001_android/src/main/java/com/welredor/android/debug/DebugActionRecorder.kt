/*
 * Suspending callbacks, one for each kind of debug action: tracked events, published events,
 * identification inserts, identity publishing, ad request targeting and cohort updates. Because
 * they are suspend functions, callers must invoke them from a coroutine.
 */
package com.welredor.android.debug

import java.util.Date

internal interface DebugActionRecorder {
    suspend fun onEventsTracked(events: List<EventTracked>)

    suspend fun onEventsPublished(events: List<EventPublished>)

    suspend fun onIdentification(
        alias: String,
        tag: String,
        priority: Int?,
        expiry: Date?,
        insertionResult: Identification.InsertionResult
    )

    suspend fun onIdentityPublished(
        alias: String,
        tag: String,
        priority: Int?,
        serverResponse: ServerResponse
    )

    suspend fun onAdRequestTargeted(
        provider: String,
        cohortsAttached: List<String>
    )

    suspend fun onCohortsUpdated(
        currentCohorts: List<String>
    )
}
