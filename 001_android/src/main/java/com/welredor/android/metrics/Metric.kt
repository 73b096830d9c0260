/*
 * Builds metric samples, each a name, a numeric value and optional labels, through factory
 * functions in the companion object. Most names are private constants, so outside code picks a
 * metric by factory rather than by string, though three duration names are public and
 * requestSizeInBytes accepts any name. Duration factories take milliseconds and store seconds
 * through one shared conversion, while count and byte factories widen their integer to Double.
 * Only the initialisation and migration timing factories attach an sdk_version label, and only
 * initialisation and functionCallDuration attach other labels.
 */
package com.welredor.android.metrics

/**
 * Value-based data class: two samples are equal when name, value and labels all match; labels
 * default to an empty map, so unlabelled metrics carry no label entries.
 */
internal data class Metric(
    val name: String, // TODO: Needs a validator to ensure advised naming structure is followed e.g. _total suffixed to counter
    val value: Double,
    val labels: Map<String, Any> = mapOf()
) {
    companion object {
        private const val SDK_EVENTS_BATCH_SIZE_TOTAL = "sdk_events_batch_size_total"
        private const val SDK_HEAP_MEMORY_BYTES_USED = "sdk_heap_memory_bytes_used"
        private const val SDK_HEAP_MEMORY_LIMIT_FRACTION_USED = "sdk_heap_memory_limit_fraction_used"
        private const val SDK_INITIALISATION_TOTAL = "sdk_initialisation_total"
        private const val SDK_EVENTS_BATCH_SIZE_NO_RESPONSE_TOTAL = "sdk_events_batch_no_response_total"
        private const val SDK_QUERY_STATES_BYTE_TOTAL = "sdk_query_states_byte_total"
        private const val LABEL_FUNCTION_NAME = "function_name"
        /**
         * These three constants are public, unlike the rest, so code outside the companion can
         * refer to these names directly.
         */
        const val SDK_INITIALISATION_TASK_DURATION_SECONDS = "sdk_initialisation_task_duration_seconds"
        const val SDK_EVENTS_QUERYLANGUAGE_SECONDS = "sdk_events_querylanguage_seconds"
        const val SDK_EVENTS_BATCH_SIZE_BYTES = "sdk_events_batch_size_bytes"
        private const val SDK_UPDATE_EXTERNAL_STATE_QUERYLANGUAGE_SECONDS = "sdk_external_state_querylanguage_seconds"
        private const val SDK_CALCULATE_DELTA_QUERYLANGUAGE_SECONDS = "sdk_calculate_delta_querylanguage_seconds"
        private const val SDK_MERGE_STATES_MIGRATION_SECONDS = "sdk_merge_states_migration_seconds"
        private const val SDK_DIRECT_STATE_MIGRATION_SECONDS = "sdk_direct_state_migration_seconds"
        private const val SDK_CACHE_REPLAY_MIGRATION_SECONDS = "sdk_cache_replay_migration_seconds"
        private const val SDK_FUNCTION_CALL_DURATION = "sdk_function_call_duration_seconds"

        /**
         * Each of the four timing factories from here through migrationViaCacheTime labels its
         * sample with the same fixed sdk_version string, so changing the version means editing all
         * four.
         */
        fun initialisationTime(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_INITIALISATION_TASK_DURATION_SECONDS,
                value = durationInMillis.convertToSeconds(),
                labels = mapOf(
                    "sdk_version" to "1.8.2"
                )
            )
        }

        fun mergeStatesMigrationTime(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_MERGE_STATES_MIGRATION_SECONDS,
                value = durationInMillis.convertToSeconds(),
                labels = mapOf(
                    "sdk_version" to "1.8.2"
                )
            )
        }

        fun migrationDirectTime(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_DIRECT_STATE_MIGRATION_SECONDS,
                value = durationInMillis.convertToSeconds(),
                labels = mapOf(
                    "sdk_version" to "1.8.2"
                )
            )
        }

        fun migrationViaCacheTime(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_CACHE_REPLAY_MIGRATION_SECONDS,
                value = durationInMillis.convertToSeconds(),
                labels = mapOf(
                    "sdk_version" to "1.8.2"
                )
            )
        }

        /**
         * Counter-style sample: the value is 1.0 on every call, and the boolean becomes the label
         * online or offline, e.g. false gives connectivity=offline.
         */
        fun initialisation(
            connectivity: Boolean
        ): Metric {
            return Metric(
                name = SDK_INITIALISATION_TOTAL,
                value = 1.0,
                labels = mapOf(
                    "connectivity" to if (connectivity) "online" else "offline"
                )
            )
        }

        fun memoryUsedInBytes(
            total: Long
        ): Metric {
            return Metric(
                name = SDK_HEAP_MEMORY_BYTES_USED,
                value = total.toDouble()
            )
        }

        /**
         * The argument is stored unchanged, with no scaling or range check, so the caller decides
         * whether it is a fraction such as 0.25.
         */
        fun memoryUsedAsFraction(
            percentage: Double
        ): Metric {
            return Metric(
                name = SDK_HEAP_MEMORY_LIMIT_FRACTION_USED,
                value = percentage
            )
        }

        fun eventsProcessed(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_EVENTS_QUERYLANGUAGE_SECONDS,
                value = durationInMillis.convertToSeconds()
            )
        }

        fun calculateDelta(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_CALCULATE_DELTA_QUERYLANGUAGE_SECONDS,
                value = durationInMillis.convertToSeconds()
            )
        }

        fun updateExternal(
            durationInMillis: Long
        ): Metric {
            return Metric(
                name = SDK_UPDATE_EXTERNAL_STATE_QUERYLANGUAGE_SECONDS,
                value = durationInMillis.convertToSeconds()
            )
        }

        fun eventsBatchSizeTotal(
            total: Int
        ): Metric {
            return Metric(
                name = SDK_EVENTS_BATCH_SIZE_TOTAL,
                value = total.toDouble()
            )
        }

        fun queryStateSizeTotalInBytes(
            total: Int
        ): Metric {
            return Metric(
                name = SDK_QUERY_STATES_BYTE_TOTAL,
                value = total.toDouble()
            )
        }

        /**
         * Unlike the other factories, the metric name comes from the caller; MetricInterceptor
         * passes the tracking header's value here.
         */
        fun requestSizeInBytes(
            name: String,
            size: Int
        ): Metric {
            return Metric(
                name = name,
                value = size.toDouble()
            )
        }

        fun eventBatchSizeNoResponseTotal(
            total: Int
        ): Metric {
            return Metric(
                name = SDK_EVENTS_BATCH_SIZE_NO_RESPONSE_TOTAL,
                value = total.toDouble()
            )
        }

        /**
         * Records a call's duration in seconds, labelled with the function's value and the thread
         * it ran on.
         */
        fun functionCallDuration(
            function: ApiFunction,
            durationInMillis: Long,
            isMainThread: Boolean
        ): Metric {

            // Only two thread labels exist: ui when isMainThread is true, background in every
            // other case.
            val thread = if (isMainThread) "ui" else "background"

            return Metric(
                name = SDK_FUNCTION_CALL_DURATION,
                value = durationInMillis.convertToSeconds(),
                labels = mapOf(
                    LABEL_FUNCTION_NAME to function.value,
                    "thread" to thread
                )
            )
         }

        /**
         * Dividing by the Double 1000.0 keeps the fraction: 1500 ms gives 1.5, and 250 ms gives
         * 0.25 rather than the 0 that integer division would give.
         */
        private fun Long.convertToSeconds() = this / 1000.0
    }
}
