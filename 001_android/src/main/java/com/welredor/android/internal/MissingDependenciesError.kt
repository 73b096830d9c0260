package com.welredor.android.internal

import io.reactivex.Completable

/**
 * Fails because dependencies are null
 */
private object MissingDependenciesError : () -> Completable {
    /**
     * Throws at call time instead of returning a failed Completable, so callers see an exception.
     */
    override fun invoke(): Completable = throw IllegalStateException("Dependencies is null")
}
