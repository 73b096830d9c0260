/*
 * Holds the SDK configuration decoded from JSON by Moshi's generated adapters, mapping each
 * snake_case key onto a Kotlin property. Any key missing from the JSON takes the Kotlin default
 * shown, so a payload with only "organization_id" still yields a full configuration. The nested
 * ClassificationModels object is decoded the same way and defaults as a whole when its key is
 * absent.
 */
package com.welredor.android.config.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SdkConfiguration(
    @Json(name = "organization_id") val organisationId: String,
    @Json(name = "disable_os") val disableOs: Map<String, List<String>> = mapOf(),
    @Json(name = "disable_app") val disableApp: Map<String, List<String>> = mapOf(),
    @Json(name = "disable_sdk") val disableSdk: List<String> = listOf(),
    @Json(name = "js_retrieval_frequency_seconds") val javaScriptRetrievalInSeconds: Long = 1800,
    @Json(name = "sync_events_wait_seconds") val syncEventsWaitInSeconds: Long = 0,
    @Json(name = "events_cache_size_limit") val eventsCacheSizeLimit: Int = 2500,
    @Json(name = "error_quota_limit") val errorQuotaLimit: Int = 10,
    @Json(name = "events_batch_size_limit") val eventsBatchSizeLimit: Int = 30,
    @Json(name = "error_quota_period_seconds") val errorQuotaPeriodInSeconds: Int = 24 * 60 * 60,
    @Json(name = "event_debounce_seconds") val eventDebounceInSeconds: Int = 1,
    @Json(name = "session_length_seconds") val sessionLengthInSeconds: Int = 1800,
    @Json(name = "metric_debounce_seconds") val metricDebounceInSeconds: Int = 10,
    @Json(name = "metric_batch_size_limit") val metricBatchSizeLimit: Int = 300,
    @Json(name = "metric_cache_size_limit") val metricCacheSizeLimit: Int = 1000,
    @Json(name = "tpd_usage_cache_size_limit") val tpdUsageCacheSizeLimit: Int = 0,
    @Json(name = "user_metric_sampling_rate") val userMetricSamplingRate: Int = 0,
    @Json(name = "watson_enrichment_wait_seconds") val watsonEnrichmentWaitInSeconds: Int = 10,
    @Json(name = "geoisp_enrichment_wait_seconds") val geoIspEnrichmentWaitInSeconds: Int = 10,
    @Json(name = "tpd_aliases") val tpdAliases: List<String> = listOf(),
    @Json(name = "event_sync_migration_chance") val eventSyncMigrationChance: Int = 100,
    @Json(name = "state_sync_debounce_seconds") val stateSyncDebounceInSeconds: Int = 10,
    @Json(name = "state_sync_fetch_unseen_wait_seconds") val stateSyncFetchUnseenWaitInSeconds: Int = 30 * 60,
    @Json(name = "engagement_enabled") val engagementEnabled: Boolean = true,
    @Json(name = "immediate_start") val immediateStart: Boolean = false,
    @Json(name = "trim_memory_levels") val trimMemoryLevels: List<Int> = listOf(80, 60, 40, 15, 10),
    val reactions: Map<String, Reaction> = mapOf(),
    @Json(name = "ff_limit_events_on_startup") val featureFlagLimitEventsOnStartup: Boolean = false,
    @Json(name = "optimised_rhino_chance") val optimisedRhinoChance: Int = 0,
    @Json(name = "native_segmentation_chance_1_7_4") val nativeSegmentationChance: Int = 100,
    @Json(name = "engagement_event_seconds") val engagementEventSeconds: Long = 0,
    @Json(name = "ctv_engagement_enabled") val ctvEngagementEnabled: Boolean = true,
    @Json(name = "ctv_engagement_event_seconds") val ctvEngagementEventSeconds: Long = 0,
    @Json(name = "jitter_time_seconds") val jitterTimeInSeconds: Int = 0,
    @Json(name = "classification_models") val classificationModels: ClassificationModels = ClassificationModels(),
) {
    // If "classification_models" is present but partial, each missing inner key still takes its
    // own default, for example {"is_enabled": true} gives isEnabled true and debounceMs 750.
    @JsonClass(generateAdapter = true)
    data class ClassificationModels(
        @Json(name = "is_enabled") val isEnabled: Boolean = false,
        @Json(name = "debounce_ms") val debounceMs: Long = 750,
    )
}
