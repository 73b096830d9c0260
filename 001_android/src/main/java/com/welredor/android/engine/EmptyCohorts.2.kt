package com.welredor.android.engine

internal object EmptyCohorts : () -> Pair<String, List<String>> {
    /**
     * Fallback when the repository holds nothing: empty key, no cohorts.
     */
    override fun invoke(): Pair<String, List<String>> = Pair("", emptyList())
}
