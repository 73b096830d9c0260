/*
 * Ignores its Long input and returns the manager's third-party data processing as a completable.
 */
package com.welredor.android.engine

import io.reactivex.CompletableSource

internal class ProcessThirdPartyStep(
    private val manager: EventSyncManager
) : (Long) -> CompletableSource {
    override fun invoke(p1: Long) = manager.thirdPartyDataProcessor.process()
}
