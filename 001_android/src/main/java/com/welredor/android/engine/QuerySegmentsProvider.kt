/*
 * Streams pairs of a string key and a list of strings.
 */
package com.welredor.android.engine

import io.reactivex.Observable

interface QuerySegmentsProvider {
    fun querySegmentsObservable(): Observable<Pair<String, List<String>>>
}
