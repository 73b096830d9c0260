/*
 * Converts SdkConfiguration to and from a JSON object with Moshi, mapping each snake_case key to
 * one constructor parameter. fromJson walks the object once, matches each key to an index in
 * options, and decodes the value with one of the sub-adapters built in the constructor. It also
 * records in two bitmasks which defaulted properties appeared. If every one appeared, it calls the
 * constructor directly; otherwise it looks up and caches a constructor that takes the masks, so
 * absent properties get their declared defaults. toJson writes all 35 keys in the same order under
 * the same names, and the options list, mask bits, reflective parameter list and toJson must all
 * change together with SdkConfiguration's constructor.
 */
package com.welredor.android.config.api.model

import com.welredor.android.config.api.model.SdkConfiguration.ClassificationModels
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Keeps one sub-adapter per distinct value type rather than one per property, and the only state
 * it holds between calls is constructorRef, so a single instance serves every decode and encode of
 * SdkConfiguration.
 */
@Suppress("LABEL_NAME_CLASH", "RedundantGetter")
public class SdkConfigurationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SdkConfiguration>() {
    /**
     * The position of each name here is the number selectName returns, and both the when branches
     * and the mask bits are keyed by that position, so inserting a name shifts every later branch
     * and bit; note that the JSON spelling organization_id feeds the Kotlin property
     * organisationId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("organization_id",
        "disable_os", "disable_app", "disable_sdk", "js_retrieval_frequency_seconds",
        "sync_events_wait_seconds", "events_cache_size_limit", "error_quota_limit",
        "events_batch_size_limit", "error_quota_period_seconds", "event_debounce_seconds",
        "session_length_seconds", "metric_debounce_seconds", "metric_batch_size_limit",
        "metric_cache_size_limit", "tpd_usage_cache_size_limit", "user_metric_sampling_rate",
        "watson_enrichment_wait_seconds", "geoisp_enrichment_wait_seconds", "tpd_aliases",
        "event_sync_migration_chance", "state_sync_debounce_seconds",
        "state_sync_fetch_unseen_wait_seconds", "engagement_enabled", "immediate_start",
        "trim_memory_levels", "reactions", "ff_limit_events_on_startup",
        "optimised_rhino_chance", "native_segmentation_chance_1_7_4",
        "engagement_event_seconds", "ctv_engagement_enabled",
        "ctv_engagement_event_seconds", "jitter_time_seconds", "classification_models")

    /**
     * The trailing string only labels the adapter in Moshi's error reporting; each adapter is
     * reused for every property of its type, so stringAdapter decodes organization_id alone while
     * intAdapter decodes nineteen properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "organisationId")

    /**
     * Shared by disable_os and disable_app; the nested parameterized type makes Moshi expect an
     * object whose values are arrays of strings.
     */
    private val mapOfStringListOfStringAdapter: JsonAdapter<Map<String, List<String>>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(List::class.java, String::class.java)), emptySet(),
            "disableOs")

    /**
     * Shared by disable_sdk and tpd_aliases, which nevertheless clear different mask bits.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "disableSdk")

    /**
     * Decodes the four Long properties: js_retrieval_frequency_seconds, sync_events_wait_seconds,
     * engagement_event_seconds and ctv_engagement_event_seconds.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "javaScriptRetrievalInSeconds")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "eventsCacheSizeLimit")

    /**
     * Decodes the four flags engagement_enabled, immediate_start, ff_limit_events_on_startup and
     * ctv_engagement_enabled.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "engagementEnabled")

    /**
     * The element type uses javaObjectType because a List can only hold boxed Integer values, not
     * primitive ints.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Int::class.javaObjectType), emptySet(), "trimMemoryLevels")

    /**
     * Decodes reactions as a JSON object whose every value goes through Moshi's adapter for
     * Reaction.
     */
    private val mapOfStringReactionAdapter: JsonAdapter<Map<String, Reaction>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Reaction::class.java), emptySet(), "reactions")

    private val classificationModelsAdapter: JsonAdapter<ClassificationModels> =
        moshi.adapter(ClassificationModels::class.java, emptySet(), "classificationModels")

    @Volatile
    private var constructorRef: Constructor<SdkConfiguration>? = null

    override fun toString(): String {
        // The capacity 38 is the exact length of the result: "GeneratedJsonAdapter(" is 21
        // characters, "SdkConfiguration" 16 and ")" 1, so the builder never has to grow.
        val builder = StringBuilder(38)
        builder.append("GeneratedJsonAdapter(").append("SdkConfiguration").append(')')
        return builder.toString()
    }

    /**
     * Expects the reader at the start of an object and leaves it just past the closing brace;
     * throws if organization_id is absent or if any listed key holds null.
     */
    override fun fromJson(reader: JsonReader): SdkConfiguration {
        // Each local starts at a placeholder (null, 0 or false) that reaches the constructor only
        // together with a set mask bit, in which case the defaults constructor discards it and
        // uses the declared default instead.
        var organisationId: String? = null
        var disableOs: Map<String, List<String>>? = null
        var disableApp: Map<String, List<String>>? = null
        var disableSdk: List<String>? = null
        // A supplied 0 and an absent key leave this Long holding the same value; only the mask bit
        // tells them apart.
        var javaScriptRetrievalInSeconds: Long = 0
        var syncEventsWaitInSeconds: Long = 0
        var eventsCacheSizeLimit: Int = 0
        var errorQuotaLimit: Int = 0
        var eventsBatchSizeLimit: Int = 0
        var errorQuotaPeriodInSeconds: Int = 0
        var eventDebounceInSeconds: Int = 0
        var sessionLengthInSeconds: Int = 0
        var metricDebounceInSeconds: Int = 0
        var metricBatchSizeLimit: Int = 0
        var metricCacheSizeLimit: Int = 0
        var tpdUsageCacheSizeLimit: Int = 0
        var userMetricSamplingRate: Int = 0
        var watsonEnrichmentWaitInSeconds: Int = 0
        var geoIspEnrichmentWaitInSeconds: Int = 0
        var tpdAliases: List<String>? = null
        var eventSyncMigrationChance: Int = 0
        var stateSyncDebounceInSeconds: Int = 0
        var stateSyncFetchUnseenWaitInSeconds: Int = 0
        // As with the numbers, a false here may be the placeholder or a value from the input, and
        // only bit 23 of mask0 says which.
        var engagementEnabled: Boolean = false
        var immediateStart: Boolean = false
        var trimMemoryLevels: List<Int>? = null
        var reactions: Map<String, Reaction>? = null
        var featureFlagLimitEventsOnStartup: Boolean = false
        var optimisedRhinoChance: Int = 0
        var nativeSegmentationChance: Int = 0
        var engagementEventSeconds: Long = 0
        var ctvEngagementEnabled: Boolean = false
        var ctvEngagementEventSeconds: Long = 0
        var jitterTimeInSeconds: Int = 0
        var classificationModels: ClassificationModels? = null
        // All bits start set, meaning "use the default"; reading property i clears bit i of mask0
        // for i from 1 to 31, and bit i-32 of mask1 for i from 32 to 34. Bit 0 of mask0 is never
        // cleared, because organisationId is required and is checked by nullness instead.
        var mask0 = -1
        var mask1 = -1
        // beginObject throws if the next token is not an object, so a top-level array or a bare
        // null fails before any key is read.
        reader.beginObject()
        // The loop ends when the current object has no further names, so the order of keys in the
        // input does not matter.
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 if the key is not listed; a key
            // that appears twice is decoded twice, the later value wins, and its mask bit simply
            // stays cleared.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, nested arrays and objects included, so
                    // an unknown key does not disturb the reading of the keys after it.
                    reader.skipValue()
                }
                0 -> {
                    // organisationId is the only property without a mask bit; an explicit JSON
                    // null throws here at once, while an absent key is caught after the loop.
                    organisationId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "organisationId", "organization_id", reader)
                }
                1 -> {
                    disableOs = this.mapOfStringListOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("disableOs", "disable_os", reader)
                    // 0x00000002.inv() has every bit set except bit 1, so the and marks disable_os
                    // as supplied and leaves all other bits unchanged.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    disableApp = this.mapOfStringListOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("disableApp", "disable_app", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    disableSdk = this.listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("disableSdk", "disable_sdk", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    javaScriptRetrievalInSeconds = this.longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("javaScriptRetrievalInSeconds",
                            "js_retrieval_frequency_seconds", reader)
                    // Bit 4, value 0x10, matches option index 4; every branch follows this rule
                    // that the bit number equals the option index, up to 31.
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    syncEventsWaitInSeconds = this.longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("syncEventsWaitInSeconds",
                            "sync_events_wait_seconds", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    // A JSON null for an Int key is rejected, either by the adapter itself or by
                    // the Elvis throw, so the 0 placeholder is never mistaken for a supplied
                    // value.
                    eventsCacheSizeLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventsCacheSizeLimit",
                            "events_cache_size_limit", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    errorQuotaLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("errorQuotaLimit", "error_quota_limit", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    eventsBatchSizeLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventsBatchSizeLimit",
                            "events_batch_size_limit", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    errorQuotaPeriodInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("errorQuotaPeriodInSeconds",
                            "error_quota_period_seconds", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    eventDebounceInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventDebounceInSeconds",
                            "event_debounce_seconds", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    sessionLengthInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("sessionLengthInSeconds",
                            "session_length_seconds", reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    metricDebounceInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("metricDebounceInSeconds",
                            "metric_debounce_seconds", reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    metricBatchSizeLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("metricBatchSizeLimit",
                            "metric_batch_size_limit", reader)
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    metricCacheSizeLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("metricCacheSizeLimit",
                            "metric_cache_size_limit", reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    tpdUsageCacheSizeLimit = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("tpdUsageCacheSizeLimit",
                            "tpd_usage_cache_size_limit", reader)
                    mask0 = mask0 and 0x00008000.inv()
                }
                16 -> {
                    userMetricSamplingRate = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("userMetricSamplingRate",
                            "user_metric_sampling_rate", reader)
                    mask0 = mask0 and 0x00010000.inv()
                }
                17 -> {
                    watsonEnrichmentWaitInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("watsonEnrichmentWaitInSeconds",
                            "watson_enrichment_wait_seconds", reader)
                    mask0 = mask0 and 0x00020000.inv()
                }
                18 -> {
                    geoIspEnrichmentWaitInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("geoIspEnrichmentWaitInSeconds",
                            "geoisp_enrichment_wait_seconds", reader)
                    mask0 = mask0 and 0x00040000.inv()
                }
                19 -> {
                    tpdAliases = this.listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("tpdAliases", "tpd_aliases", reader)
                    mask0 = mask0 and 0x00080000.inv()
                }
                20 -> {
                    eventSyncMigrationChance = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("eventSyncMigrationChance",
                            "event_sync_migration_chance", reader)
                    mask0 = mask0 and 0x00100000.inv()
                }
                21 -> {
                    stateSyncDebounceInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("stateSyncDebounceInSeconds",
                            "state_sync_debounce_seconds", reader)
                    mask0 = mask0 and 0x00200000.inv()
                }
                22 -> {
                    stateSyncFetchUnseenWaitInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("stateSyncFetchUnseenWaitInSeconds",
                            "state_sync_fetch_unseen_wait_seconds", reader)
                    mask0 = mask0 and 0x00400000.inv()
                }
                23 -> {
                    engagementEnabled = this.booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("engagementEnabled", "engagement_enabled", reader)
                    // Bit 23 is 0x00800000; an explicit false clears it like any other value, so
                    // false then overrides whatever default the constructor declares.
                    mask0 = mask0 and 0x00800000.inv()
                }
                24 -> {
                    immediateStart = this.booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("immediateStart", "immediate_start", reader)
                    mask0 = mask0 and 0x01000000.inv()
                }
                25 -> {
                    // An empty JSON array is accepted as an empty list, which still counts as
                    // supplied and clears bit 25.
                    trimMemoryLevels = this.listOfIntAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("trimMemoryLevels", "trim_memory_levels", reader)
                    mask0 = mask0 and 0x02000000.inv()
                }
                26 -> {
                    reactions = this.mapOfStringReactionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("reactions", "reactions", reader)
                    mask0 = mask0 and 0x04000000.inv()
                }
                27 -> {
                    featureFlagLimitEventsOnStartup = this.booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("featureFlagLimitEventsOnStartup",
                            "ff_limit_events_on_startup", reader)
                    mask0 = mask0 and 0x08000000.inv()
                }
                28 -> {
                    optimisedRhinoChance = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("optimisedRhinoChance",
                            "optimised_rhino_chance", reader)
                    mask0 = mask0 and 0x10000000.inv()
                }
                29 -> {
                    // Only this exact key spelling is matched; a key that differs in its suffix
                    // falls into the -1 branch and is skipped, leaving the property at its
                    // default.
                    nativeSegmentationChance = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("nativeSegmentationChance",
                            "native_segmentation_chance_1_7_4", reader)
                    mask0 = mask0 and 0x20000000.inv()
                }
                30 -> {
                    engagementEventSeconds = this.longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("engagementEventSeconds",
                            "engagement_event_seconds", reader)
                    // Index 30 uses 0x40000000, the highest bit below the sign bit.
                    mask0 = mask0 and 0x40000000.inv()
                }
                31 -> {
                    ctvEngagementEnabled = this.booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("ctvEngagementEnabled",
                            "ctv_engagement_enabled", reader)
                    // Bit 31 is the sign bit, so clearing it is written as and 0x7fffffff, which
                    // equals 0x80000000.inv(); after this mask0 is no longer negative.
                    mask0 = mask0 and 0x7fffffff
                }
                32 -> {
                    ctvEngagementEventSeconds = this.longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("ctvEngagementEventSeconds",
                            "ctv_engagement_event_seconds", reader)
                    // Index 32 moves to the second mask because one Int holds only 32 bits, so
                    // ctv_engagement_event_seconds takes bit 0 of mask1.
                    mask1 = mask1 and 0x00000001.inv()
                }
                33 -> {
                    jitterTimeInSeconds = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("jitterTimeInSeconds", "jitter_time_seconds", reader)
                    // jitter_time_seconds clears bit 1 of mask1, value 0x2.
                    mask1 = mask1 and 0x00000002.inv()
                }
                34 -> {
                    classificationModels = this.classificationModelsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("classificationModels",
                            "classification_models", reader)
                    // Bit 2 of mask1 is the highest bit any key clears, which is why the
                    // full-presence test below compares mask1 with 0xfffffff8.
                    mask1 = mask1 and 0x00000004.inv()
                }
            }
        }
        // endObject consumes the closing brace, leaving the reader positioned after this object
        // for whoever called fromJson.
        reader.endObject()
        // With every key from index 1 to 34 present, mask0 is 0xFFFFFFFF with bits 1 to 31
        // cleared, which is 1, and mask1 is 0xFFFFFFFF with bits 0 to 2 cleared, which is
        // 0xfffffff8 or -8. Only then is every nullable local known to be assigned, which the
        // non-null casts below rely on. For input holding only organization_id and disable_os,
        // mask0 is 0xFFFFFFFD and mask1 is -1, so the else branch runs and the other 33 properties
        // get their defaults.
        if (mask0 == 1 && mask1 == 0xfffffff8.toInt()) {
            // All parameters with defaults are present.
            return SdkConfiguration(
                organisationId = organisationId ?: throw Util.missingProperty("organisationId",
                    "organization_id", reader),
                disableOs = disableOs as Map<String, List<String>>,
                disableApp = disableApp as Map<String, List<String>>,
                disableSdk = disableSdk as List<String>,
                javaScriptRetrievalInSeconds = javaScriptRetrievalInSeconds,
                syncEventsWaitInSeconds = syncEventsWaitInSeconds,
                eventsCacheSizeLimit = eventsCacheSizeLimit,
                errorQuotaLimit = errorQuotaLimit,
                eventsBatchSizeLimit = eventsBatchSizeLimit,
                errorQuotaPeriodInSeconds = errorQuotaPeriodInSeconds,
                eventDebounceInSeconds = eventDebounceInSeconds,
                sessionLengthInSeconds = sessionLengthInSeconds,
                metricDebounceInSeconds = metricDebounceInSeconds,
                metricBatchSizeLimit = metricBatchSizeLimit,
                metricCacheSizeLimit = metricCacheSizeLimit,
                tpdUsageCacheSizeLimit = tpdUsageCacheSizeLimit,
                userMetricSamplingRate = userMetricSamplingRate,
                watsonEnrichmentWaitInSeconds = watsonEnrichmentWaitInSeconds,
                geoIspEnrichmentWaitInSeconds = geoIspEnrichmentWaitInSeconds,
                tpdAliases = tpdAliases as List<String>,
                eventSyncMigrationChance = eventSyncMigrationChance,
                stateSyncDebounceInSeconds = stateSyncDebounceInSeconds,
                stateSyncFetchUnseenWaitInSeconds = stateSyncFetchUnseenWaitInSeconds,
                engagementEnabled = engagementEnabled,
                immediateStart = immediateStart,
                trimMemoryLevels = trimMemoryLevels as List<Int>,
                reactions = reactions as Map<String, Reaction>,
                featureFlagLimitEventsOnStartup = featureFlagLimitEventsOnStartup,
                optimisedRhinoChance = optimisedRhinoChance,
                nativeSegmentationChance = nativeSegmentationChance,
                engagementEventSeconds = engagementEventSeconds,
                ctvEngagementEnabled = ctvEngagementEnabled,
                ctvEngagementEventSeconds = ctvEngagementEventSeconds,
                jitterTimeInSeconds = jitterTimeInSeconds,
                classificationModels = classificationModels as ClassificationModels
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            val localConstructor: Constructor<SdkConfiguration> = this.constructorRef ?:
            SdkConfiguration::class.java.getDeclaredConstructor(String::class.java,
                Map::class.java, Map::class.java, List::class.java, Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, List::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, List::class.java, Map::class.java,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, ClassificationModels::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            .apply { this@SdkConfigurationJsonAdapter.constructorRef = this }
            // The arguments follow constructor order, then mask0, mask1 and null for the
            // DefaultConstructorMarker slot, and primitives are boxed for the reflective call.
            // getDeclaredConstructor runs only while constructorRef is empty; its 35 property
            // types, two Int masks and marker class must match SdkConfiguration's parameters
            // exactly. An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException, as with any reflective call.
            return localConstructor.newInstance(
                organisationId ?: throw Util.missingProperty("organisationId", "organization_id",
                    reader),
                disableOs,
                disableApp,
                disableSdk,
                javaScriptRetrievalInSeconds,
                syncEventsWaitInSeconds,
                eventsCacheSizeLimit,
                errorQuotaLimit,
                eventsBatchSizeLimit,
                errorQuotaPeriodInSeconds,
                eventDebounceInSeconds,
                sessionLengthInSeconds,
                metricDebounceInSeconds,
                metricBatchSizeLimit,
                metricCacheSizeLimit,
                tpdUsageCacheSizeLimit,
                userMetricSamplingRate,
                watsonEnrichmentWaitInSeconds,
                geoIspEnrichmentWaitInSeconds,
                tpdAliases,
                eventSyncMigrationChance,
                stateSyncDebounceInSeconds,
                stateSyncFetchUnseenWaitInSeconds,
                engagementEnabled,
                immediateStart,
                trimMemoryLevels,
                reactions,
                featureFlagLimitEventsOnStartup,
                optimisedRhinoChance,
                nativeSegmentationChance,
                engagementEventSeconds,
                ctvEngagementEnabled,
                ctvEngagementEventSeconds,
                jitterTimeInSeconds,
                classificationModels,
                mask0,
                mask1,
                null
            )
        }
    }

    /**
     * Writes every property of value_ as one JSON object in options order, including properties
     * still at their defaults, so the output always contains all 35 keys.
     */
    override fun toJson(writer: JsonWriter, value_: SdkConfiguration?) {
        // The check runs before beginObject, so a failed call writes nothing to the writer.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The names below are the same strings as in options, so an object written here and read
        // back by fromJson clears every mask bit and takes the direct-constructor branch.
        writer.beginObject()
        writer.name("organization_id")
        // Goes through stringAdapter, the same adapter that rejects a null for this property on
        // reading.
        this.stringAdapter.toJson(writer, value_.organisationId)
        writer.name("disable_os")
        this.mapOfStringListOfStringAdapter.toJson(writer, value_.disableOs)
        writer.name("disable_app")
        this.mapOfStringListOfStringAdapter.toJson(writer, value_.disableApp)
        writer.name("disable_sdk")
        this.listOfStringAdapter.toJson(writer, value_.disableSdk)
        writer.name("js_retrieval_frequency_seconds")
        this.longAdapter.toJson(writer, value_.javaScriptRetrievalInSeconds)
        writer.name("sync_events_wait_seconds")
        this.longAdapter.toJson(writer, value_.syncEventsWaitInSeconds)
        writer.name("events_cache_size_limit")
        this.intAdapter.toJson(writer, value_.eventsCacheSizeLimit)
        writer.name("error_quota_limit")
        this.intAdapter.toJson(writer, value_.errorQuotaLimit)
        writer.name("events_batch_size_limit")
        this.intAdapter.toJson(writer, value_.eventsBatchSizeLimit)
        writer.name("error_quota_period_seconds")
        this.intAdapter.toJson(writer, value_.errorQuotaPeriodInSeconds)
        writer.name("event_debounce_seconds")
        this.intAdapter.toJson(writer, value_.eventDebounceInSeconds)
        writer.name("session_length_seconds")
        this.intAdapter.toJson(writer, value_.sessionLengthInSeconds)
        writer.name("metric_debounce_seconds")
        this.intAdapter.toJson(writer, value_.metricDebounceInSeconds)
        writer.name("metric_batch_size_limit")
        this.intAdapter.toJson(writer, value_.metricBatchSizeLimit)
        writer.name("metric_cache_size_limit")
        this.intAdapter.toJson(writer, value_.metricCacheSizeLimit)
        writer.name("tpd_usage_cache_size_limit")
        this.intAdapter.toJson(writer, value_.tpdUsageCacheSizeLimit)
        writer.name("user_metric_sampling_rate")
        this.intAdapter.toJson(writer, value_.userMetricSamplingRate)
        writer.name("watson_enrichment_wait_seconds")
        this.intAdapter.toJson(writer, value_.watsonEnrichmentWaitInSeconds)
        writer.name("geoisp_enrichment_wait_seconds")
        this.intAdapter.toJson(writer, value_.geoIspEnrichmentWaitInSeconds)
        writer.name("tpd_aliases")
        this.listOfStringAdapter.toJson(writer, value_.tpdAliases)
        writer.name("event_sync_migration_chance")
        this.intAdapter.toJson(writer, value_.eventSyncMigrationChance)
        writer.name("state_sync_debounce_seconds")
        this.intAdapter.toJson(writer, value_.stateSyncDebounceInSeconds)
        writer.name("state_sync_fetch_unseen_wait_seconds")
        this.intAdapter.toJson(writer, value_.stateSyncFetchUnseenWaitInSeconds)
        writer.name("engagement_enabled")
        this.booleanAdapter.toJson(writer, value_.engagementEnabled)
        writer.name("immediate_start")
        this.booleanAdapter.toJson(writer, value_.immediateStart)
        writer.name("trim_memory_levels")
        // Goes through the list adapter with boxed elements, so each level is written as a plain
        // JSON number.
        this.listOfIntAdapter.toJson(writer, value_.trimMemoryLevels)
        writer.name("reactions")
        this.mapOfStringReactionAdapter.toJson(writer, value_.reactions)
        writer.name("ff_limit_events_on_startup")
        this.booleanAdapter.toJson(writer, value_.featureFlagLimitEventsOnStartup)
        writer.name("optimised_rhino_chance")
        this.intAdapter.toJson(writer, value_.optimisedRhinoChance)
        writer.name("native_segmentation_chance_1_7_4")
        this.intAdapter.toJson(writer, value_.nativeSegmentationChance)
        writer.name("engagement_event_seconds")
        this.longAdapter.toJson(writer, value_.engagementEventSeconds)
        writer.name("ctv_engagement_enabled")
        this.booleanAdapter.toJson(writer, value_.ctvEngagementEnabled)
        writer.name("ctv_engagement_event_seconds")
        this.longAdapter.toJson(writer, value_.ctvEngagementEventSeconds)
        writer.name("jitter_time_seconds")
        this.intAdapter.toJson(writer, value_.jitterTimeInSeconds)
        writer.name("classification_models")
        // Written last, matching its index 34 in options.
        this.classificationModelsAdapter.toJson(writer, value_.classificationModels)
        // Closes the object opened at the start; each name above is followed by exactly one value,
        // which JsonWriter requires for the object to close cleanly.
        writer.endObject()
    }
}
