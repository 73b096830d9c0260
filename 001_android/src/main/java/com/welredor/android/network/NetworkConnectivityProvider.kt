package com.welredor.android.network

import io.reactivex.Observable

/**
 * Provides information about the current network status.
 * The [getObservable] provided informs you about any changes to network status.
 */
interface NetworkConnectivityProvider {
    /**
     * NOT_CONNECTED also covers an unknown state. The implementation reports any active network
     * that is not Wi-Fi as MOBILE.
     */
    enum class Status {
        /**
         * WIFI connection
         */
        WIFI,
        /**
         * Mobile (i.e. cellular) connection
         */
        MOBILE,

        /**
         * Unknown or no connection (offline)
         */
        NOT_CONNECTED
    }

    /**
     * Get an observable that will return the connectivity status.
     * @return an [Observable] of [Status]
     */
    val observable: Observable<Status>
}
