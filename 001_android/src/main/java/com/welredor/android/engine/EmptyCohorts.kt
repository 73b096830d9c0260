/*
 * Supplies a blank user ID paired with an empty cohort list.
 */
package com.welredor.android.engine

internal object EmptyCohorts : () -> Pair<String, List<String>> {
    override fun invoke() = Pair("", emptyList<String>())
}
