/*
 * Replaces marker values in an event's properties with geo/ISP and Watson data fetched in the
 * background, and adds the client info under "client". `enrich` builds one cached `Maybe` per
 * provider, each bounded by a wait time read from the SDK configuration. It then hands both to
 * `enrichProperties`, which walks the entries recursively and resolves each marker against the
 * shared sources. Because the sources are cached and passed down by reference, each provider is
 * subscribed at most once per `enrich` call, however many markers refer to it.
 */
package com.welredor.android.event

import arrow.core.toOption
import com.welredor.android.EventProperties
import com.welredor.android.EventProperties.Companion.ALCHEMY_CONCEPTS
import com.welredor.android.EventProperties.Companion.ALCHEMY_DOCUMENT_EMOTION
import com.welredor.android.EventProperties.Companion.ALCHEMY_DOCUMENT_SENTIMENT
import com.welredor.android.EventProperties.Companion.ALCHEMY_ENTITIES
import com.welredor.android.EventProperties.Companion.ALCHEMY_ENTITY_NAMES
import com.welredor.android.EventProperties.Companion.ALCHEMY_KEYWORDS
import com.welredor.android.EventProperties.Companion.ALCHEMY_TAXONOMY
import com.welredor.android.EventProperties.Companion.ALCHEMY_TAXONOMY_LABELS
import com.welredor.android.EventProperties.Companion.GEO_INFO
import com.welredor.android.EventProperties.Companion.IP_ADDRESS_HASH
import com.welredor.android.EventProperties.Companion.ISP_INFO
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.WatsonInformation
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class EventEnricherImpl(
    private val geoInformationProvider: GeoInformationProvider,
    private val watsonInformationProvider: WatsonInformationProvider,
    private val configProvider: ConfigProvider,
    internal val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) : EventEnricher {

    /**
     * A null `properties` yields a map holding only "client". Enrichment failures never fail the
     * `Single`; they just drop the affected keys.
     */
    override fun enrich(properties: EventProperties?, context: ClientInfo): Single<Map<String, Any>> {
        val response = properties?.let { props ->
            val geoIsp = enricherSource(
                name = "GeoIsp",
                source = { geoInformationProvider.geoInformation() },
                timeout = { config -> config.geoIspEnrichmentWaitInSeconds }
            )

            // With no URL there is nothing to analyse, so every Watson marker resolves to nothing
            // and its key is left out.
            val alchemy = if (context.url == null) {
                Maybe.empty()
            } else {
                enricherSource(
                    name = "Watson",
                    source = { watsonInformationProvider.watsonInformation(context.url) },
                    timeout = { config -> config.watsonEnrichmentWaitInSeconds }
                )
            }

            enrichProperties(props, geoIsp, alchemy)
        } ?: Single.just(mutableMapOf<String, Any>())

        // Because of `subscribeOn`, the configuration read and both provider calls start on the io
        // scheduler.
        return response
            .subscribeOn(Schedulers.io())
            .map {
                // The "client" entry is written after enrichment, so it replaces any property that
                // also uses the key "client".
                it["client"] = context
                it
            }
    }

    /**
     * `defer` means the configuration is read when the source is first subscribed, not when it is
     * built. `onErrorComplete` turns a provider error, a timeout or an empty configuration stream
     * into an empty result. `cache` lets every marker share one upstream call.
     */
    private fun <T> enricherSource(
        name: String,
        source: () -> Single<T>,
        timeout: (SdkConfiguration) -> Int
    ): Maybe<T> {
        return Maybe
            .defer {
                configProvider.configuration
                    .firstOrError()
                    .map(timeout)
                    .flatMapMaybe { timeoutTimeSeconds ->
                        // a negative wait disables this enrichment source
                        if (timeoutTimeSeconds < 0) {
                            // For example, a wait of -1 completes empty without calling `source`.
                            Maybe.empty()
                        } else {
                            // Wrapping `source` in `defer` keeps the provider call from running
                            // until a marker actually subscribes. A wait of 3 gives up after three
                            // seconds with a `TimeoutException`, which `onErrorComplete` then
                            // swallows.
                            Single
                                .defer(source)
                                .compose(networkErrorHandler.logError {
                                    "Unable to enrich from source $name"
                                })
                                .timeout(timeoutTimeSeconds.toLong(), TimeUnit.SECONDS)
                                .toMaybe()
                        }
                    }
            }
            .onErrorComplete()
            .cache()
    }

    /**
     * The key is omitted when the source is empty or the mapper returns null. Otherwise the mapped
     * value is paired with the original key.
     */
    private fun <T> resolve(key: String, source: Maybe<T>, mapper: (T) -> Any?): Maybe<Pair<String, Any>> = source
        .flatMap {
            mapper(it).toOption().fold(
                { Maybe.empty<Pair<String, Any>>() },
                { value -> Maybe.just(key to value) }
            )
        }

    /**
     * `flatMapMaybe` subscribes to all entries at once, so results arrive in completion order
     * rather than entry order. They are collected into a fresh map, and a key whose `Maybe`
     * completes empty is absent from it.
     */
    private fun enrichProperties(
        properties: EventProperties,
        geoIspInformation: Maybe<GeoIspInformation>,
        watsonInformation: Maybe<WatsonInformation>
    ): Single<MutableMap<String, Any>> = Observable
        .fromIterable(properties.toMutableMap().entries)
        .flatMapMaybe { (key, value) ->
            when (value) {
                // Markers are recognised by comparing the entry's value with the marker constants,
                // so the key itself can be any name.
                ISP_INFO -> resolve(key, geoIspInformation) { it.ispInfo }
                GEO_INFO -> resolve(key, geoIspInformation) { it.geoInfo }
                IP_ADDRESS_HASH -> resolve(key, geoIspInformation) { it.ip_hash }

                ALCHEMY_CONCEPTS -> resolve(key, watsonInformation) { it.concepts }
                ALCHEMY_ENTITIES -> resolve(key, watsonInformation) { it.entities }
                ALCHEMY_KEYWORDS -> resolve(key, watsonInformation) { it.keywords }
                ALCHEMY_TAXONOMY -> resolve(key, watsonInformation) { it.taxonomy }
                // flattened
                ALCHEMY_DOCUMENT_EMOTION -> resolve(key, watsonInformation) { it.emotion?.document?.emotion }
                // Only the document-level sentiment is kept, not any per-target detail.
                ALCHEMY_DOCUMENT_SENTIMENT -> resolve(key, watsonInformation) { it.sentiment?.document }
                // Null labels are dropped. An empty taxonomy gives an empty list, which is kept
                // rather than omitted.
                ALCHEMY_TAXONOMY_LABELS -> resolve(key, watsonInformation) { it.taxonomy?.mapNotNull { it.label } }
                ALCHEMY_ENTITY_NAMES -> resolve(key, watsonInformation) { it.entities?.mapNotNull { it.text } }

                is EventProperties -> enrichProperties(value, geoIspInformation, watsonInformation)
                    .map { key to it }
                    .toMaybe()
                is List<*> -> Observable.fromIterable(value)
                    .concatMapSingle {
                        // Only nested EventProperties are enriched. Other list items, including
                        // marker values, are kept as they are, and the list keeps its order.
                        if (it is EventProperties) {
                            // A nested `EventProperties` becomes an enriched map. Its own
                            // unresolved keys are dropped, but the item stays in the list.
                            enrichProperties(it, geoIspInformation, watsonInformation)
                        } else {
                            Single.just(it)
                        }
                    }
                    .toList()
                    .map { key to it }
                    .toMaybe()
                // A null value leaves the key out, as an unresolved marker does.
                else -> value.toOption().fold({ Maybe.empty() }, { Maybe.just(key to it) })
            }
        }
        .collectInto(mutableMapOf<String, Any>()) { map, (k, v) -> map[k] = v }
}
