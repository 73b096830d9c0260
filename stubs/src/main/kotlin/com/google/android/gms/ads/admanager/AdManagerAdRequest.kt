// Stand-in for Google's ad SDK class of this name, which is an ad service and isn't rebuilt here.
// It holds only what 003_android calls: a builder that keeps what it is given, so that a built
// request can be read back. It sends no ad request.
package com.google.android.gms.ads.admanager

import android.location.Location
import android.os.Bundle
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent

class AdManagerAdRequest private constructor(builder: Builder) {
    /**
     * Targeting reads back here as a map of string lists, whereas the real request returns it as a
     * Bundle from getCustomTargeting.
     */
    val customTargeting: Map<String, List<String>> = builder.customTargeting.toMap()
    val keywords: Set<String> = builder.keywords.toSet()
    val contentUrl: String? = builder.contentUrl
    val neighboringContentUrls: List<String> = builder.neighboringContentUrls
    val location: Location? = builder.location
    val requestAgent: String? = builder.requestAgent
    val httpTimeoutMillis: Int? = builder.httpTimeoutMillis
    val publisherProvidedId: String? = builder.publisherProvidedId
    val categoryExclusions: Set<String> = builder.categoryExclusions.toSet()
    val networkExtras: List<NetworkExtras> = builder.networkExtras.toList()
    val networkExtrasBundles: Map<Class<*>, Bundle> = builder.networkExtrasBundles.toMap()
    val customEventExtrasBundles: Map<Class<*>, Bundle> = builder.customEventExtrasBundles.toMap()

    class Builder {
        internal val customTargeting = linkedMapOf<String, List<String>>()
        internal val keywords = linkedSetOf<String>()
        internal var contentUrl: String? = null
        internal var neighboringContentUrls: List<String> = emptyList()
        internal var location: Location? = null
        internal var requestAgent: String? = null
        internal var httpTimeoutMillis: Int? = null
        internal var publisherProvidedId: String? = null
        internal val categoryExclusions = linkedSetOf<String>()
        internal val networkExtras = mutableListOf<NetworkExtras>()
        internal val networkExtrasBundles = linkedMapOf<Class<*>, Bundle>()
        internal val customEventExtrasBundles = linkedMapOf<Class<*>, Bundle>()

        fun addCustomTargeting(key: String, value: String) = apply { customTargeting[key] = listOf(value) }

        fun addCustomTargeting(key: String, values: List<String>) = apply { customTargeting[key] = values.toList() }

        fun addKeyword(keyword: String) = apply { keywords.add(keyword) }

        @Deprecated("Use addNetworkExtrasBundle")
        fun addNetworkExtras(extras: NetworkExtras) = apply { networkExtras.add(extras) }

        fun addNetworkExtrasBundle(adapterClass: Class<out MediationExtrasReceiver>, extras: Bundle) =
            apply { networkExtrasBundles[adapterClass] = extras }

        fun addCustomEventExtrasBundle(adapterClass: Class<out CustomEvent>, extras: Bundle) =
            apply { customEventExtrasBundles[adapterClass] = extras }

        fun setContentUrl(url: String) = apply { contentUrl = url }

        fun setNeighboringContentUrls(urls: List<String>) = apply { neighboringContentUrls = urls.toList() }

        fun setLocation(location: Location) = apply { this.location = location }

        fun setRequestAgent(agent: String) = apply { requestAgent = agent }

        fun setHttpTimeoutMillis(millis: Int) = apply { httpTimeoutMillis = millis }

        fun setPublisherProvidedId(id: String) = apply { publisherProvidedId = id }

        fun addCategoryExclusion(category: String) = apply { categoryExclusions.add(category) }

        fun build() = AdManagerAdRequest(this)
    }
}
