/*
 * Exposes a TriggersProvider that records every query as an API call and defers it through the
 * function queue. Each of the six methods passes its call on triggersProviderImpl to
 * wrapTriggerAction, which returns a WrappedTriggerAction right away. The queued work tracks
 * activity and then builds the real action, unless the caller has already closed the wrapper. The
 * implementation is reached only through the RunningDependencies that the queue hands in.
 */
package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.TriggersProvider
import com.welredor.android.metrics.ApiFunction

internal interface TriggersProviderSyntax : MetricTrackerSyntax, FunctionQueueSyntax, ActivityTrackerSyntax {
    /**
     * Each call builds a fresh anonymous provider; it keeps no state of its own.
     */
    fun triggersProvider() =
        object : TriggersProvider {
            override fun cohorts(
                callback: Method<List<String>>
            ): TriggerAction =
                ApiFunction.COHORTS.trackApiCall {
                    // The caller gets the wrapper at once, before cohorts has run; if the wrapper
                    // is closed first, cohorts is never invoked.
                    wrapTriggerAction { it.triggersProviderImpl.cohorts(callback) }
                }

            override fun querySegments(
                callback: Method<List<Int>>
            ): TriggerAction =
                ApiFunction.QUERY_SEGMENTS.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.querySegments(callback) }
                }

            override fun queryReactions(
                reaction: String,
                callback: Method<List<Int>>
            ): TriggerAction =
                ApiFunction.QUERY_REACTIONS.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.queryReactions(reaction, callback) }
                }

            override fun cohortActivations(
                activationType: String,
                callback: Method<List<String>>
            ): TriggerAction =
                ApiFunction.COHORT_ACTIVATIONS.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.cohortActivations(activationType, callback) }
                }

            // T passes straight through to the implementation with no type check at this layer.
            override fun <T> triggerAction(
                queryId: Int,
                callback: Method<T>
            ): TriggerAction =
                ApiFunction.TRIGGER_ACTION.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.triggerAction(queryId, callback) }
                }

            override fun triggerActionMap(
                queryId: Int,
                callback: Method<Map<String, Any>>
            ): TriggerAction =
                ApiFunction.TRIGGER_ACTION_MAP.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.triggerActionMap(queryId, callback) }
                }
        }

    /**
     * Hands this syntax's metric tracker, activity tracker and queue to the wrapper, which queues
     * func when it is constructed.
     */
    private fun wrapTriggerAction(func: (RunningDependencies) -> TriggerAction): TriggerAction =
        WrappedTriggerAction(metricTracker, activityTracker, functionQueue, func)
}
