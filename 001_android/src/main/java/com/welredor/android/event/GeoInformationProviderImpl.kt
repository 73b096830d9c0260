/*
 * Supplies geo and ISP information from the event API, keeping the result in a time-based cache
 * that expires after thirty minutes. On a cache miss, createRequest hands back the request already
 * recorded as in flight, or builds a deferred one that records itself when subscribed and clears
 * that record on success or error.
 */
package com.welredor.android.event

import com.welredor.android.common.cache.TimedCache
import com.welredor.android.common.cache.rx.createCachedSingle
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GeoIspInformation
import io.reactivex.Single
import java.util.concurrent.TimeUnit

internal class GeoInformationProviderImpl(
    private val eventApi: EventApi,
    getCurrentTimeMillis: () -> Long
) : GeoInformationProvider {
    /**
     * The injected clock is used to measure expiry, so the thirty-minute timeout follows that
     * function's time.
     */
    private val timedCache = TimedCache<GeoIspInformation>(TIMEOUT, TIMEOUT_UNITS, getCurrentTimeMillis)
    private var inFlightRequest: Single<GeoIspInformation>? = null

    override fun geoInformation(): Single<GeoIspInformation> =
        timedCache.createCachedSingle(::createRequest)

    // Remembers the API request while it runs and forgets it once it terminates
    @Synchronized
    private fun createRequest() =
        inFlightRequest ?: Single.defer { eventApi.getGeoInformation().also { inFlightRequest = it } }
            .doOnTerminate { inFlightRequest = null }

    companion object {
        internal val TIMEOUT_UNITS = TimeUnit.MINUTES
        internal const val TIMEOUT = 30L
    }
}
