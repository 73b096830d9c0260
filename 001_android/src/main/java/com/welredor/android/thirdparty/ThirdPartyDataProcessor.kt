/*
 * Contract for running third-party processing and observing the provider-to-segments maps it
 * emits.
 */
package com.welredor.android.thirdparty

import io.reactivex.Completable
import io.reactivex.Observable

interface ThirdPartyDataProcessor {
    fun process(): Completable
    fun thirdPartyDataObservable(): Observable<Map<String, List<String>>>
}
