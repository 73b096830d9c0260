package com.welredor.android.engine

import com.welredor.android.network.NetworkConnectivityProvider.Status

internal object IsConnected : (Status) -> Boolean {
    override fun invoke(status: Status): Boolean {
        // Every status other than NOT_CONNECTED is treated as connected.
        return status != Status.NOT_CONNECTED
    }
}
