/*
 * Extracts the errorReporter from RunningDependencies, and can be used as a mapping function over
 * the optional dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.errorreporting.ErrorReporter

internal object RunningDependenciesErrorReporter : (RunningDependencies) -> ErrorReporter {
    override fun invoke(it: RunningDependencies) = it.errorReporter
}
