/*
 * Adapts AliasProvider.Service calls onto AliasStorage and the error reporter. Setting and
 * clearing both go through associateIdentity with the default priority and expiry.
 */
package com.welredor.android.identify

import arrow.core.None
import arrow.core.Some
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identity.AliasProvider

/**
 * Service used to provide aliases to Welredor apis.
 */
internal class AliasProviderService(
    private val aliasStorage: AliasStorage,
    private val errorReporter: ErrorReporter
) : AliasProvider.Service {

    override fun reportError(tag: String, throwable: Throwable) {
        errorReporter.report("Error in alias provider '$tag", throwable)
    }

    /**
     * Clearing is associateIdentity with None rather than a separate removal call.
     */
    override fun clearAlias(tag: String) = aliasStorage.associateIdentity(None, tag)

    override fun setAlias(tag: String, identity: String) = aliasStorage.associateIdentity(Some(identity), tag)
}
