/*
 * Builds and sends one ad impression event from ad-server fields. ID strings are parsed to Int; a
 * failed parse is reported and the field is sent as null, so the event is still tracked. Ad and
 * slot fields are nested as two objects under one event.
 */
package com.welredor.android.internal.appnexusadimpression

import com.welredor.android.ContextualEventTracker
import com.welredor.android.EventProperties
import com.welredor.android.EventType
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter

private const val APP_NEXUS_AD_IMPRESSION = "AppNexusAdImpression"

/**
 * Keys of the nested "ad" object; the slot keys below form the "slot" object, and key/value name
 * each targeting entry.
 */
private const val AD = "ad"
private const val AUCTION_ID = "auction_id"
private const val BUYER_MEMBER_ID = "buyer_member_id"
private const val CREATIVE_ID = "creative_id"
private const val SOURCE = "source"
private const val TYPE = "type"

private const val SLOT = "slot"
private const val HEIGHT = "height"
private const val TAG_ID = "tag_id"
private const val TARGETING = "targeting"
private const val KEY = "key"
private const val VALUE = "value"

internal class AppNexusAdImpressionTracker(
    private val contextualEventTracker: ContextualEventTracker,
    private val clientContextProvider: ClientContextProvider,
    private val errorReporter: ErrorReporter
) {

    internal fun trackAppNexusAdImpression(
        auctionId: String?,
        buyerMemberId: Int?,
        creativeId: String?,
        source: String?,
        type: String?,
        height: Int?,
        tagId: String?,
        targeting: List<Pair<String, String>>
    ) {
        // A null creativeId stays null with no report; a non-numeric one such as "12a" throws, is
        // reported, and also becomes null.
        val creativeIdInt = try {
            creativeId?.toInt()
        } catch (e: NumberFormatException) {
            errorReporter.report(
                "AppNexusAdImpression creative ID string to Int conversion failed", e
            )
            null
        }

        // Same parsing rule as the creative ID, applied to the slot's tag ID.
        val tagIdInt = try {
            tagId?.toInt()
        } catch (e: NumberFormatException) {
            errorReporter.report(
                "AppNexusAdImpression tag ID string to Int conversion failed", e
            )
            null
        }

        val adEventProperties = EventProperties.from(
            (AUCTION_ID to auctionId),
            (BUYER_MEMBER_ID to buyerMemberId),
            (CREATIVE_ID to creativeIdInt),
            (SOURCE to source),
            (TYPE to type)
        )

        // Each targeting pair becomes its own key/value object, keeping list order and any
        // duplicate keys; an empty list gives an empty targeting list.
        val targetingList = targeting.map { (key, value) ->
            EventProperties.from(
                (KEY to key),
                (VALUE to value)
            )
        }

        val slotEventProperties = EventProperties.from(
            (HEIGHT to height),
            (TAG_ID to tagIdInt),
            (TARGETING to targetingList)
        )

        val eventProperties = EventProperties.from(
            (AD to adEventProperties),
            (SLOT to slotEventProperties)
        )

        // Client info and view id are read when the event is tracked, and the event is sent as
        // server-side.
        contextualEventTracker.track(
            APP_NEXUS_AD_IMPRESSION,
            eventProperties,
            clientContextProvider.clientInfo(),
            clientContextProvider.viewId(),
            EventType.SERVER_SIDE
        )
    }
}
