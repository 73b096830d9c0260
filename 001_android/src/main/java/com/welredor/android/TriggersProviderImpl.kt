/*
 * Turns the stream of query-state maps into callback subscriptions. Each public method picks a
 * derived stream and hands it to trigger. The streams are cohorts, cohorts as integers, configured
 * activations, or one query's result. trigger drops repeated values, sends errors to the error
 * reporter, and returns a TriggerAction whose close disposes the subscription. The cohort and
 * activation streams all build on cohortsObservable, and activations also follow configuration
 * changes.
 */
package com.welredor.android

import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.Method
import com.welredor.android.logging.Logger
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * Calls back with the user's cohorts, activations and query results each time the query states
 * change them, until the action is closed.
 */
internal class TriggersProviderImpl(
    private val queryStatesObservable: Observable<Map<String, QueryState>>,
    private val config: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : TriggersProvider {

    /**
     * Each subscriber gets its own map over the query states, so cohorts are computed per emission
     * for each subscription.
     */
    private val cohortsObservable = queryStatesObservable.map { it.cohorts() }

    fun querySegmentsObservable(): Observable<List<String>> = cohortsObservable

    /**
     * distinctUntilChanged compares with equals, so the same cohort list twice in a row calls back
     * once. After an error is reported the subscription ends and no further callbacks follow.
     */
    private fun <T : Any> trigger(source: Observable<T>, callback: Method<T>): TriggerAction {
        val disposable = source.distinctUntilChanged().subscribe(
            { callback(it) },
            { errorReporter.report("Trigger failed", it) }
        )
        return object : TriggerAction {
            override fun close() {
                logger.v { "Trigger closed" }
                disposable.dispose()
            }
        }
    }

    // The configured segments of the activation type that the user is in.
    private fun activations(type: String): Observable<List<String>> =
        Observables.combineLatest(cohortsObservable, config.configuration) { cohorts, configuration ->
            configuration.reactions[type]?.segments.orEmpty().map { it.toString() }.filter { it in cohorts }
        }

    /**
     * The lookup uses the query id as a string, so queryId 7 reads key "7". States without that
     * key emit nothing. Null values are dropped so the map fits Map<String, Any>.
     */
    private fun result(queryId: Int): Observable<Map<String, Any>> =
        queryStatesObservable.flatMap { states ->
            Observable.fromIterable(listOfNotNull(states[queryId.toString()]))
        }.map { state -> state.queryResult().filterValues { it != null }.mapValues { it.value!! } }

    override fun cohorts(callback: Method<List<String>>): TriggerAction = trigger(cohortsObservable, callback)

    /**
     * Non-numeric cohort ids are dropped, so ["12", "abc"] becomes [12].
     */
    @Deprecated("Deprecated, replace with the cohorts function to get support for all cohort types.")
    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        trigger(cohortsObservable.map { it.mapNotNull(String::toIntOrNull) }, callback)

    override fun cohortActivations(activationType: String, callback: Method<List<String>>): TriggerAction =
        trigger(activations(activationType), callback)

    @Deprecated("Deprecated, replace with the cohortsActivations function to get support for all cohort types.")
    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        trigger(activations(reaction).map { it.mapNotNull(String::toIntOrNull) }, callback)

    /**
     * The segment result value is passed to the callback without a type check against T. Results
     * without SEGMENT_RESULT_KEY emit nothing.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        trigger(
            result(queryId).flatMap { Observable.fromIterable(listOfNotNull(it[QueryState.SEGMENT_RESULT_KEY])) },
            callback as Method<Any>
        )

    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        trigger(result(queryId), callback)
}
