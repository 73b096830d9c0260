/*
 * Declares a stream of combined user and session identifiers.
 */
package com.welredor.android.event

import io.reactivex.Observable

internal interface SessionIdProvider {
    fun sessionIdObservable(): Observable<UserIdAndSessionId>
}
