/*
 * Keeps only the segment set from a user-id and segments pair.
 */
package com.welredor.android.engine

import kotlin.Pair

internal object SegmentsSelector : (Pair<String, Set<String>>) -> Set<String> {

    override fun invoke(it: Pair<String, Set<String>>) = it.second
}
