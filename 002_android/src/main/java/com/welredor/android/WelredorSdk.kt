/*
 * Declares the SDK's surface: cohort and activation properties callers read, two deprecated
 * Int-based counterparts, and members restricted to the library group for call tracking,
 * identifiers, logging and recording ad impressions and targeting.
 */
package com.welredor.android

import androidx.annotation.RestrictTo
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

/**
 * This class is the Welredor Android SDK.
 */
interface WelredorSdk {

    @Deprecated(
        "Deprecated, use currentCohorts to get support for all cohort types",
    )
    val currentSegments: List<Int>

    @Deprecated(
        "Deprecated, use currentActivations to get support for all cohort types",
    )
    val currentReactions: Map<String, List<Int>>

    /**
     * @return A list of cohort IDs
     */
    val currentCohorts: List<String>

    /**
     * @return A map containing a list of cohort IDs against each activation ID
     */
    val currentActivations: Map<String, List<String>>

    /**
     * The tracked call is passed as a lambda, and its result type T is returned unchanged to the
     * caller.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T

    /**
     * Unlike its neighbours, this uses LIBRARY_GROUP_PREFIX, which also admits libraries whose
     * group id starts with this one's.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun currentUserId(): String

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun logger(): Logger

    /**
     * Nullable, unlike workspaceId, so callers must handle a missing view id.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun viewId(): String?

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun sessionId(): String?

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun workspaceId(): String

    /**
     * Every impression field is nullable; only targeting, a list of key/value pairs that may
     * repeat keys, is required.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun recordAppNexusAdImpression(
        auctionId: String?,
        buyerMemberId: Int?,
        creativeId: String?,
        source: String?,
        type: String?,
        height: Int?,
        tagId: String?,
        targeting: List<Pair<String, String>>
    )

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun recordGamTargeting(cohortIdsAttached: List<String>)

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun recordAppNexusTargeting(cohortIdsAttached: List<String>)
}
