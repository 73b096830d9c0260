package com.welredor.android.internal

import com.welredor.android.errorreporting.ErrorReporter

/**
 * Error reporter that wraps an SDK, that can be used in library classes to log errors safely.
 */
internal class SdkErrorReporterWrapper(private val sdk: Sdk) : ErrorReporter {
    override fun report(message: String, throwable: Throwable?) {
        // With no dependencies present, the report is dropped without any output.
        sdk.dependencies.map(RunningDependenciesErrorReporter).map { it.report(message, throwable) }
    }
}
