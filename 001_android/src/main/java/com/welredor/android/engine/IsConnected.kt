package com.welredor.android.engine

import com.welredor.android.network.NetworkConnectivityProvider

/**
 * Every status except NOT_CONNECTED counts as online.
 */
internal object IsConnected : (NetworkConnectivityProvider.Status) -> Boolean {
    override fun invoke(it: NetworkConnectivityProvider.Status): Boolean =
        it != NetworkConnectivityProvider.Status.NOT_CONNECTED
}
