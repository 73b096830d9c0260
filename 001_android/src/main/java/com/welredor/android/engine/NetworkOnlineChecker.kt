/*
 * Reports true for every connectivity status except NOT_CONNECTED, so any other status counts as
 * online.
 */
package com.welredor.android.engine

import com.welredor.android.network.NetworkConnectivityProvider

internal object NetworkOnlineChecker : (NetworkConnectivityProvider.Status) -> Boolean {

    override fun invoke(it: NetworkConnectivityProvider.Status) =
        it != NetworkConnectivityProvider.Status.NOT_CONNECTED
}
