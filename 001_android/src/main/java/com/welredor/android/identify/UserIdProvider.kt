package com.welredor.android.identify

import io.reactivex.Observable

/**
 * Exposes the user id as a current value and a stream.
 */
interface UserIdProvider {
    fun userIdObservable(): Observable<String>
    fun userId(): String
}
