/*
 * Derives, per configured activation type, the segments the user currently belongs to, from four
 * live sources: query-state cohorts, classification-model cohorts, configured reactions and
 * classification-model activations. The Rx observables are bridged into Flows so that combine can
 * merge all four. Nothing is emitted until every source has emitted once, and after that each new
 * emission from any source yields a fresh map.
 */
package com.welredor.android.activations

import com.welredor.android.classificationmodels.ClmActivationsProvider
import com.welredor.android.classificationmodels.ClmCohortsProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts
import io.reactivex.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asFlow

internal class ActivationsProviderImpl(
    private val configProvider: ConfigProvider,
    private val clmCohortsProvider: ClmCohortsProvider,
    private val clmActivationsProvider: ClmActivationsProvider,
    private val queryStatesObservable: Observable<Map<String, QueryState>>
) : ActivationsProvider {

    /**
     * Each configured segment is normalized through toInt().toString(). "dfp" also takes the GAM
     * activations, "appnexus_adserver" takes the Xandr activations, and any other type takes only
     * its configured segments. The candidates are then intersected with the union of both cohort
     * lists, which keeps candidate order and drops duplicates. For example, for "dfp" with
     * segments 1 and 2, GAM "9" and cohorts "2", "9", "5", the result is ["2", "9"].
     */
    override fun activations(): Flow<Map<String, List<String>>> {
        return combine(
            queryStatesObservable.asFlow().map { it.cohorts() },
            clmCohortsProvider.classificationModelCohorts(),
            configProvider.configuration.asFlow().map { it.reactions },
            clmActivationsProvider.classificationModelActivations()
        ) { cohorts, clmCohorts, reactions, clmActivations ->
            // Per activation type, keep only the configured segments the user is actually in
            reactions.mapValues { (activationType, reaction) ->
                when (activationType) {
                    "dfp" -> (reaction.segments.map { it.toInt().toString() } + clmActivations.gamActivations)
                        .intersect((cohorts + clmCohorts).toSet())
                        .toList()
                    "appnexus_adserver" -> (reaction.segments.map { it.toInt().toString() } + clmActivations.xandrActivations)
                        .intersect((cohorts + clmCohorts).toSet())
                        .toList()
                    else -> reaction.segments.map { it.toInt().toString() }
                        .intersect((cohorts + clmCohorts).toSet())
                        .toList()
                }
            }
        }
    }
}
