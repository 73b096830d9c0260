/*
 * Contract for posting a user's legacy state string and running the upload.
 */
package com.welredor.android.state

import io.reactivex.Completable

internal interface LegacyStateSynchroniser {
    fun synchronise(): Completable

    fun postLegacyState(userId: String, legacyState: String)
}
