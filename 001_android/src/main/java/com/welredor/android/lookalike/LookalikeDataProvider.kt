/*
 * Exposes lookalike data as a stream of values for subscribers.
 */
package com.welredor.android.lookalike

import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Observable

interface LookalikeDataProvider {
    fun lookalikeData(): Observable<LookalikeData>
}
