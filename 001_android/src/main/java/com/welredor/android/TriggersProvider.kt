package com.welredor.android

import androidx.annotation.CheckResult
import com.welredor.android.internal.Method

/**
 * Provides access to callbacks when queries or reactions match the user
 */
@Suppress("WelredorMethodsWithLambda")
interface TriggersProvider {

    /**
     * Add method that executes each time a query is matched
     *
     * @param queryId The query id defined in the Welredor Dashboard
     * @param callback The [Method] that will be executed. The dataClass argument will be the data defined in the Welredor Dashboard
     */
    @CheckResult
    fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction

    /**
     * Add method that executes each time a query is matched where the data in dashboard is a map
     *
     * @param queryId The query id defined in the Welredor Dashboard
     * @param callback The [Method] that will be executed. The dataMap argument will be values (Bool, Int, Float, List, Map etc) defined in the Welredor
     * Dashboard
     */
    @CheckResult
    fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction

    /**
     * Add method that executes each time a query is matched to querySegments
     *
     * @param callback The [Method] that will be executed. The array Int ids of segments the user is matched against.
     */
    @Deprecated(
        "Deprecated, replace with the cohorts function to get support for all cohort types.",
        ReplaceWith("cohorts(callback: Method<List<String>>)"),
        DeprecationLevel.WARNING
    )
    @CheckResult
    fun querySegments(callback: Method<List<Int>>): TriggerAction

    /**
     * Add method that executes each time the user is matched to a cohort
     *
     * @param callback The [Method] that will be executed. The array of string ids of cohorts the user is matched against.
     */
    fun cohorts(callback: Method<List<String>>): TriggerAction

    /**
     * Subscribe a callback that executes each time a reaction is matched to queryReactions
     *
     * @param reaction The reaction
     * @param callback The [Method] that will be executed. The array Int ids of segments the user is matched against.
     */
    @Deprecated(
        "Deprecated, replace with the cohortsActivations function to get support for all cohort types.",
        ReplaceWith("cohortActivations(activationType: String, callback: Method<List<String>>)"),
        DeprecationLevel.WARNING
    )
    @CheckResult
    fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction

    /**
     * Subscribe a callback that executes each time a reaction is matched to cohorts
     *
     * @param activationType The reaction
     * @param callback The [Method] that will be executed. The array of string ids of cohorts the user is matched against.
     */
    @CheckResult
    fun cohortActivations(activationType: String, callback: Method<List<String>>): TriggerAction
}
