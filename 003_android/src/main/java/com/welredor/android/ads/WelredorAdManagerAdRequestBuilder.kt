package com.welredor.android.ads

import android.location.Location
import android.os.Bundle
import androidx.annotation.Keep
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent
import com.welredor.android.WelredorSdk

/**
 * A wrapper around [AdManagerAdRequest.Builder] that automatically applies Welredor segments.
 *
 * @see WelredorSdk
 */
@Keep
class WelredorAdManagerAdRequestBuilder(private val welredor: WelredorSdk) {
    /**
     * Every setter forwards to this one builder and returns this wrapper, so calls can be chained.
     * Welredor targeting is added only when build() runs, so the segments and ids reflect SDK
     * state at build time, not when this wrapper was created.
     */
    private val builder = AdManagerAdRequest.Builder()

    /** @see AdManagerAdRequest.Builder.addKeyword */
    fun addKeyword(keyword: String) = apply {
        builder.addKeyword(keyword)
    }

    /** @see AdManagerAdRequest.Builder.addNetworkExtras */
    @kotlin.Deprecated(message = "Deprecated by AdRequest.Builder")
    fun addNetworkExtras(networkExtras: NetworkExtras) = apply {
        // The wrapper keeps the deprecated call so existing callers still compile.
        @Suppress("DEPRECATION")
        builder.addNetworkExtras(networkExtras)
    }

    /** @see AdManagerAdRequest.Builder.addNetworkExtrasBundle */
    fun addNetworkExtrasBundle(adapterClass: Class<out MediationExtrasReceiver>, networkExtras: Bundle) = apply {
        builder.addNetworkExtrasBundle(adapterClass, networkExtras)
    }

    /** @see AdManagerAdRequest.Builder.addCustomEventExtrasBundle */
    fun addCustomEventExtrasBundle(adapterClass: Class<out CustomEvent>, customEventExtras: Bundle) = apply {
        builder.addCustomEventExtrasBundle(adapterClass, customEventExtras)
    }

    /** @see AdManagerAdRequest.Builder.setContentUrl */
    fun setContentUrl(contentUrl: String) = apply {
        builder.setContentUrl(contentUrl)
    }

    /** @see AdManagerAdRequest.Builder.setNeighboringContentUrls */
    fun setNeighboringContentUrls(neighboringContentUrls: List<String>) = apply {
        builder.setNeighboringContentUrls(neighboringContentUrls)
    }

    /** @see AdManagerAdRequest.Builder.setLocation */
    fun setLocation(location: Location) = apply {
        builder.setLocation(location)
    }

    /** @see AdManagerAdRequest.Builder.setRequestAgent */
    fun setRequestAgent(requestAgent: String) = apply {
        builder.setRequestAgent(requestAgent)
    }

    /** @see AdManagerAdRequest.Builder.setHttpTimeoutMillis */
    fun setHttpTimeoutMillis(httpTimeoutMills: Int) = apply {
        builder.setHttpTimeoutMillis(httpTimeoutMills)
    }

    /** @see AdManagerAdRequest.Builder.setPublisherProvidedId */
    fun setPublisherProvidedId(publisherProviderId: String) = apply {
        builder.setPublisherProvidedId(publisherProviderId)
    }

    /** @see AdManagerAdRequest.Builder.addCustomTargeting */
    fun addCustomTargeting(key: String, value: String) = apply {
        // The single-value and list overloads map to the matching Ad Manager overloads.
        builder.addCustomTargeting(key, value)
    }

    /** @see AdManagerAdRequest.Builder.addCustomTargeting */
    fun addCustomTargeting(key: String, values: List<String>) = apply {
        builder.addCustomTargeting(key, values)
    }

    /** @see AdManagerAdRequest.Builder.addCategoryExclusion */
    fun addCategoryExclusion(categoryExclusion: String) = apply {
        builder.addCategoryExclusion(categoryExclusion)
    }

    /** @see buildWithWelredorTargeting */
    fun build(): AdManagerAdRequest =
        builder.buildWithWelredorTargeting(welredor)
}
