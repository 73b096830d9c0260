/*
 * Pairs each debug filter option with a display label and a type predicate over DebugAction, so
 * recorded actions can be narrowed to one category such as events or identities.
 */
package com.welredor.android.debug

enum class Filter(val text: String) {
    ALL("All"),
    EVENTS("Events"),
    IDENTITY("Identities"),
    TARGETING("Impressions"),
    COHORTS("Cohorts");

    /**
     * The associated function to determine which [DebugAction] should be shown for this [Filter]
     */
    val instanceFilter: (DebugAction) -> Boolean
        get() = when (this) {
            // ALL accepts every action without checking its type.
            ALL -> { _ -> true }
            EVENTS -> { action -> action is EventTracked || action is EventPublished }
            IDENTITY -> { action -> action is Identification || action is IdentificationPublished }
            TARGETING -> { action -> action is AdRequest }
            COHORTS -> { action -> action is CohortUpdate }
        }
}
