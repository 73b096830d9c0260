/*
 * Records tracked and published events, identifications, ad requests and cohort updates in one
 * newest-first history. After every single addition it sends a copy of the whole history to a
 * channel. Readers get these copies through debugActions. When the channel is full it drops its
 * oldest waiting copy, so a slow reader skips middle states but still gets the latest one.
 */
package com.welredor.android.debug

import android.util.Log
import java.util.Date
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow

internal class QueueingDebugAction(isOverlay: Boolean, private val currentTimeFunc: () -> Long) :
    DebugActionRecorder, DebugActionProvider {
    /**
     * Has no size limit; 500 is only the starting capacity. New actions go to the front, so index
     * 0 is the newest.
     */
    private val actions = ArrayDeque<DebugAction>(500)
    private val debugActionsChannel = if (isOverlay) {
        Channel<List<DebugAction>>(500, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    } else {
        // With the default rendezvous capacity, DROP_OLDEST leaves room for one copy, so only the
        // latest copy waits for a reader.
        Channel<List<DebugAction>>(onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    /**
     * receiveAsFlow reads from one shared channel, so with several collectors each copy goes to
     * just one of them.
     */
    override val debugActions: Flow<List<DebugAction>> = debugActionsChannel.receiveAsFlow()
        .onEach {
            Log.v(TAG, "Emitting actions list:\n${it.toList().joinToString(separator = "\n")}")
        }

    override suspend fun onEventsTracked(events: List<EventTracked>) {
        events.forEach { event ->
            Log.v(TAG, "Tracked event: $event")
            actions.addFirst(event)
            // Sends one copy per event, so a batch of three events sends three lists that grow by
            // one each. send does not suspend, since a full buffer drops instead.
            debugActionsChannel.send(actions.toList())
        }
    }

    override suspend fun onEventsPublished(events: List<EventPublished>) {
        events.forEach { event ->
            Log.v(TAG, "Published event: $event")
            actions.addFirst(event)
            debugActionsChannel.send(actions.toList())
        }
    }

    override suspend fun onIdentification(
        alias: String,
        tag: String,
        priority: Int?,
        expiry: Date?,
        insertionResult: Identification.InsertionResult
    ) {
        // The timestamp comes from currentTimeFunc when the action is recorded.
        actions.addFirst(Identification(tag, alias, expiry, priority, Date(currentTimeFunc()), insertionResult))
        debugActionsChannel.send(actions.toList())
    }

    override suspend fun onIdentityPublished(
        alias: String,
        tag: String,
        priority: Int?,
        serverResponse: ServerResponse
    ) {
        actions.addFirst(IdentificationPublished(tag, alias, priority, Date(currentTimeFunc()), serverResponse))
        debugActionsChannel.send(actions.toList())
    }

    override suspend fun onAdRequestTargeted(provider: String, cohortsAttached: List<String>) {
        actions.addFirst(AdRequest(provider, cohortsAttached, Date(currentTimeFunc())))
        debugActionsChannel.send(actions.toList())
    }

    override suspend fun onCohortsUpdated(currentCohorts: List<String>) {
        actions.addFirst(CohortUpdate(currentCohorts, Date(currentTimeFunc())))
        debugActionsChannel.send(actions.toList())
    }

    private companion object {

        val TAG = QueueingDebugAction::class.java.simpleName
    }
}
