package com.welredor.android.internal

import com.welredor.android.network.NetworkErrorHandler

/**
 * The running dependencies' network error handler, for what ScriptProviderInitializer builds.
 */
internal class LazyNetworkErrorHandler(
    dependencies: RunningDependencies
) : NetworkErrorHandler by dependencies.networkErrorHandler
