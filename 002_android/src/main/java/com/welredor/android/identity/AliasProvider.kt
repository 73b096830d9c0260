/*
 * Keeps one alias state for a tag and mirrors it to a Service once one is registered. Subclasses
 * drive it with setAlias, clearAlias and reportError. State starts as Fetching and moves to Set or
 * Unset, and each change is pushed to the service if one is present. An error raised before
 * registration is held and delivered on register, before the current Set or Unset state is
 * replayed.
 */
package com.welredor.android.identity

import androidx.annotation.RestrictTo

abstract class AliasProvider(
    val tag: String
) {

    /**
     * Fetching means no answer yet, so register replays nothing for it.
     */
    private var identity: Identity = Identity.Fetching
    private var service: Service? = null
    private var pendingError: Throwable? = null

    interface Service {
        fun setAlias(tag: String, identity: String)
        fun clearAlias(tag: String)
        fun reportError(tag: String, throwable: Throwable)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun hasIdentity(): Boolean = identity is Identity.Set

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun getIdentity(): String? = (identity as? Identity.Set)?.identity

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun register(service: Service?) {
        // Passing null detaches the service, so later changes are only stored and errors are
        // buffered.
        this.service = service

        this.service?.let { service ->
            pendingError?.let {
                service.reportError(tag, it)
                // Clearing the error stops a later register from reporting it again.
                this.pendingError = null
            }

            when (val identity = identity) {
                is Identity.Set -> service.setAlias(tag, identity.identity)
                Identity.Unset -> service.clearAlias(tag)
                Identity.Fetching -> Unit
            }
        }
    }

    protected fun reportError(throwable: Throwable) {
        // Inside with, this is the service, so the call below resolves to Service.reportError with
        // the tag, not to this method.
        with(service) {
            if (this == null) {
                // Overwrites any earlier pending error, so only the latest waits for register.
                pendingError = throwable
            } else {
                reportError(tag, throwable)
            }
        }
    }

    protected fun clearAlias() {
        identity = Identity.Unset
        service?.clearAlias(tag)
    }

    protected fun setAlias(identity: String) {
        this.identity = Identity.Set(identity)
        service?.setAlias(tag, identity)
    }

    private sealed class Identity {
        object Unset : Identity()
        object Fetching : Identity()
        data class Set(val identity: String) : Identity()
    }
}
