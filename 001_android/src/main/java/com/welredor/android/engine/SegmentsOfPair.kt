/*
 * Extracts the segment set from a string-and-segments pair, discarding the string.
 */
package com.welredor.android.engine

import kotlin.Pair

private object SegmentsOfPair : (Pair<String, Set<String>>) -> Set<String> {
    override fun invoke(it: Pair<String, Set<String>>) = it.second
}
