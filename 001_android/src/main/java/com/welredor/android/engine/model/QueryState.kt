package com.welredor.android.engine.model

import androidx.annotation.RestrictTo
import com.squareup.moshi.JsonClass

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public sealed class QueryState {

    /**
     * Indicates whether this query state belongs to a segment query
     */
    internal abstract fun isSegment(): Boolean

    /**
     * Indicates whether the result of the segment query was `true` or `false`. Note that this is only valid
     * if [isSegment] returns `true`.
     */
    internal abstract fun segmentResult(): Boolean

    /**
     * Activations held by this query state
     */
    internal abstract fun tpdActivations(): Map<String, List<String>?>

    /**
     * The untyped query result
     */
    internal abstract fun queryResult(): Map<String, Any?>

    /**
     * Contains EventSync query state information: the [id], [tags], [checksum], [state], [result] and
     * [activations] of a query.
     */
    @JsonClass(generateAdapter = true)
    data class EventSyncQueryState(
        val id: String,
        val tags: List<String>,
        val checksum: String,
        val state: Map<String, Any?>,
        val result: Map<String, Any?>,
        val activations: Map<String, List<String>?>,
    ) : QueryState() {

        // Matches the exact, case-sensitive tag, so a query tagged otherwise never counts as a
        // cohort even when its result is true.
        override fun isSegment(): Boolean = tags.contains(SEGMENT_TAG)

        // A missing key, null or any non-Boolean value (such as the string "true") reads as false
        // instead of failing.
        override fun segmentResult(): Boolean = (result[SEGMENT_RESULT_KEY] as? Boolean) ?: false

        override fun tpdActivations(): Map<String, List<String>?> = activations

        override fun queryResult(): Map<String, Any?> = result
    }

    /**
     * Contains StateSync query state information. EventSync query states are converted into this form via
     * [mapToStateSyncQueryState].
     */
    @JsonClass(generateAdapter = true)
    public data class StateSyncQueryState(
        val checksum: String,
        val state: Any?,
        val result: Map<String, Any?>,
        val activations: Map<String, List<String>?>,
    ) : QueryState() {

        /**
         * StateSync states carry no tags, so every one counts as a segment and cohort membership
         * rests only on the result flag.
         */
        override fun isSegment(): Boolean = true

        override fun segmentResult(): Boolean = (result[SEGMENT_RESULT_KEY] as? Boolean) ?: false

        override fun tpdActivations(): Map<String, List<String>?> = activations

        override fun queryResult(): Map<String, Any?> = result
    }

    public companion object {
        /**
         * Compared by exact string equality against EventSync tags.
         */
        public const val SEGMENT_TAG: String = "segment"
        public const val SEGMENT_RESULT_KEY: String = "result"
    }
}
