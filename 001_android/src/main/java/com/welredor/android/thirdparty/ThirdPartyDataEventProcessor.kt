/*
 * Contract for feeding an initial user-and-segments pair and later segment updates into
 * third-party event processing.
 */
package com.welredor.android.thirdparty

import com.welredor.android.engine.QuerySegmentsProvider
import io.reactivex.Completable

interface ThirdPartyDataEventProcessor {
    fun process(
        initialQuerySegments: Pair<String, List<String>>,
        querySegmentsProvider: QuerySegmentsProvider
    ): Completable
}
