/*
 * Ignores its Long argument and returns the Completable from the manager's third-party data
 * processor.
 */
package com.welredor.android.engine

import io.reactivex.CompletableSource

internal class ProcessThirdPartyData(
    private val manager: StateSyncManager
) : (Long) -> CompletableSource {
    override fun invoke(it: Long): CompletableSource = manager.thirdPartyDataProcessor.process()
}
