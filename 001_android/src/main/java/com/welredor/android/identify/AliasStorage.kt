/*
 * Declares the storage contract for linking an optional identity to an alias tag, with an optional
 * priority and expiry. A companion factory builds the AliasStorageImpl from its dependencies.
 */
package com.welredor.android.identify

import arrow.core.Option
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.logging.Logger
import kotlinx.coroutines.CoroutineScope
import java.util.Date

/**
 * Interface for alias storage
 *
 * Provides methods for associating and disassociating aliases
 */
internal interface AliasStorage {
    fun associateIdentity(
        identity: Option<String>,
        tag: String,
        priority: Int? = null,
        expiry: Date? = null
    )

    companion object {
        // Calling AliasStorage(...) runs this invoke, so callers depend only on the interface
        // while the implementation receives the DAO, scope and clock.
        internal operator fun invoke(
            dao: AliasDao,
            errorReporter: ErrorReporter,
            logger: Logger,
            debugActionRecorder: DebugActionRecorder,
            scope: CoroutineScope,
            currentTimeFunc: () -> Long
        ): AliasStorage =
            AliasStorageImpl(dao, errorReporter, logger, debugActionRecorder, scope, currentTimeFunc)
    }
}
