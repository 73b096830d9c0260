package com.welredor.queryengine.queries

/**
 * Lambda that is injected into view queries
 */
internal object ViewQueryLambda : (QueryEffect) -> String? {
    /**
     * May be null when the effect has no current view.
     */
    override fun invoke(eff: QueryEffect): String? = eff.currentView
}
