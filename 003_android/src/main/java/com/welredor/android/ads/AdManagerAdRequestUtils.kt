package com.welredor.android.ads

import android.annotation.SuppressLint
import androidx.annotation.Keep
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

/**
 * A utility method to add segments and key values from Welredor to an [AdManagerAdRequest.Builder]
 *
 * @param welredor [WelredorSdk]
 * @return Amended [AdManagerAdRequest.Builder]
 */
@SuppressLint("VisibleForTests")
@Keep
fun AdManagerAdRequest.Builder.addWelredorTargeting(welredor: WelredorSdk): AdManagerAdRequest.Builder {
    // Segments are read once so that logging, recording and targeting all use the same list.
    val reactionSegments = getReactionSegments(welredor)

    logAppendedSegments(welredor.logger(), reactionSegments)
    welredor.recordGamTargeting(reactionSegments)

    // These four keys are always added, even when the segment list is empty.
    val adRequest = this
        .addCustomTargeting(WELREDOR_TARGETING_KEY, reactionSegments)
        .addCustomTargeting(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
        .addCustomTargeting(WELREDOR_USER_ID_KEY, welredor.currentUserId())
        .addCustomTargeting(WELREDOR_WORKSPACE_ID, welredor.workspaceId())

    // View and session ids are added only when present; a null id leaves its key off the request.
    welredor.viewId()?.let { adRequest.addCustomTargeting(WELREDOR_VIEW_ID, it) }
    welredor.sessionId()?.let { adRequest.addCustomTargeting(WELREDOR_SESSION_ID, it) }

    return adRequest
}

/**
 * A utility method to add segments and key values from Welredor to an [AdManagerAdRequest.Builder] and build the
 * request so it can be used
 *
 * @param welredor [WelredorSdk]
 * @return [AdManagerAdRequest] with Welredor segments and key values
 */
@SuppressLint("VisibleForTests")
@Keep
fun AdManagerAdRequest.Builder.buildWithWelredorTargeting(welredor: WelredorSdk): AdManagerAdRequest =
    addWelredorTargeting(welredor).build()

/**
 * An empty list logs a placeholder message instead of an empty string.
 */
private fun logAppendedSegments(logger: Logger, segments: List<String>) {
    logger.i {
        "Welredor segments appended to Google Ad request: " + segments
            .joinToString()
            .ifEmpty { "Segment list is empty" }
    }
}

private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_USER_ID_KEY = "puid"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_VIEW_ID = "prmtvvid"
private const val WELREDOR_SESSION_ID = "prmtvsid"
private const val WELREDOR_WORKSPACE_ID = "prmtvwid"

private const val ACTIVATIONS_KEY = "dfp"

// Segments activated for Google Ad Manager, or an empty list when there are none
fun getReactionSegments(welredor: WelredorSdk): List<String> = welredor.trackApiCall(
    ApiFunction.ADD_REACTION_SEGMENTS
) {
    // The activations map is untyped, so the value is assumed to be a list of strings; a missing
    // key gives an empty list.
    @Suppress("UNCHECKED_CAST")
    welredor.currentActivations[ACTIVATIONS_KEY] as List<String>? ?: emptyList()
}
