/*
 * Wraps the Watson API lookup for a URL so that the request runs on the IO scheduler.
 */
package com.welredor.android.event

import com.welredor.android.event.api.WatsonApi
import com.welredor.android.event.api.model.WatsonInformation

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class WatsonInformationProviderImpl(private val api: WatsonApi) : WatsonInformationProvider {

    override fun watsonInformation(url: String): Single<WatsonInformation> {
        // Passes true for classify on every call, so callers cannot turn classification off.
        return api.getWatsonInformation(url, true)
            .subscribeOn(Schedulers.io())
    }
}
