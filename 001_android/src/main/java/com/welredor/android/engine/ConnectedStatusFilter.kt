/*
 * Predicate that accepts every connectivity status except NOT_CONNECTED, which is the only status
 * it rejects.
 */
package com.welredor.android.engine

import com.welredor.android.network.NetworkConnectivityProvider

private object ConnectedStatusFilter : (NetworkConnectivityProvider.Status) -> Boolean {
    override fun invoke(it: NetworkConnectivityProvider.Status) = it != NetworkConnectivityProvider.Status.NOT_CONNECTED
}
