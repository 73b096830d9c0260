/*
 * Fetches classification-model segments for the user and exposes them as cohort and activation
 * flows. The configured debounce delay selects, through flatMapLatest, a pipeline over query
 * states: their cohorts are deduplicated, debounced, paired with the latest user id, and each pair
 * triggers one segmentation request. A single shared upstream with a replay of one feeds both
 * public flows, so they reuse the same responses instead of calling the API twice.
 */
package com.welredor.android.classificationmodels

import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.classificationmodels.api.model.ClmSegmentationRequest
import com.welredor.android.classificationmodels.api.model.ClmSegmentationResponse
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.cohorts
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.rx2.asFlow

@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
internal class ClmProvider(
    userIdProvider: Observable<String>,
    configProvider: ConfigProvider,
    private val clmSegmentationApi: ClmSegmentationApi,
    queryStatesObservable: Observable<Map<String, QueryState>>,
    coroutineScope: CoroutineScope,
) : ClmCohortsProvider, ClmActivationsProvider {

    /**
     * No request is made until both cohorts and a user id have emitted; cohort strings that are
     * not integers are dropped, so ["12", "abc"] sends [12]. The upstream runs only while at least
     * one subscriber exists.
     */
    private val clmResponse: Flow<ClmSegmentationResponse> = configProvider.configurationFlow
        .map { it.classificationModels.debounceMs }
        .distinctUntilChanged() // avoid resubscribing with any changes aside from delay
        .flatMapLatest { debounceMs ->
            queryStatesObservable.asFlow()
                .map { queries -> queries.cohorts() }
                .distinctUntilChanged()
                .debounce(debounceMs)
                .combine(userIdProvider.asFlow().distinctUntilChanged()) { cohorts, userId -> cohorts to userId }
                .map { (cohorts, userId) ->
                    clmSegmentationApi.getClassificationModelSegments(
                        request = ClmSegmentationRequest(
                            userId = userId,
                            userCohorts = cohorts.mapNotNull { it.toIntOrNull() }
                        )
                    )
                }
        }
        .shareIn(
            scope = coroutineScope,
            started = SharingStarted.WhileSubscribed(),
            replay = 1,
        )

    /**
     * The empty list comes first, so a subscriber gets a value before any response arrives; a late
     * subscriber then also receives the replayed response.
     */
    override fun classificationModelCohorts() =
        clmResponse
            .map { clmSegmentationResponse -> clmSegmentationResponse.cohorts }
            .onStart { emit(emptyList()) }

    /**
     * Starts with both activation lists empty, matching the cohort flow's initial value.
     */
    override fun classificationModelActivations() =
        clmResponse
            .map { clmSegmentationResponse -> clmSegmentationResponse.toClmActivations() }
            .onStart { emit(ClassificationModelActivations(emptyList(), emptyList())) }
}
