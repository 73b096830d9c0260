/*
 * Ties each named API call to a lower camel-case string in value, for use only inside the library
 * group.
 */
package com.welredor.android.metrics

import androidx.annotation.RestrictTo

/**
 * Lint, not the runtime, flags uses of this enum from outside the library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class ApiFunction(val value: String) {
    /**
     * value, not name, holds the camel-case form: SET_IDENTITY gives "setIdentity".
     */
    SET_IDENTITY("setIdentity"),
    SET_IDENTITIES("setIdentities"),
    SET_TITLE("setTitle"),
    SET_URL("setUrl"),
    SET_REFERRER("setReferrer"),
    TRACK_EVENT("trackEvent"),
    CLOSE("close"),
    COHORTS("cohorts"),
    COHORT_ACTIVATIONS("cohortActivations"),
    QUERY_SEGMENTS("querySegments"),
    QUERY_REACTIONS("queryReactions"),
    TRIGGER_ACTION("triggerAction"),
    TRIGGER_ACTION_MAP("triggerActionMap"),
    CLOSE_TRIGGER("closeTrigger"),
    CREATE_PAGE_TRACKER("createPageTracker"),
    CLOSE_PAGE_TRACKER("closePageTracker"),
    PAUSE_PAGE_TRACKER("pausePageTracker"),
    RESUME_PAGE_TRACKER("resumePageTracker"),
    TRACK_EVENT_PAGE_TRACKER("trackEventPageTracker"),
    UPDATE_VIEWED_PAGE_TRACKER("updateViewedPageTracker"),
    ADD_REACTION_SEGMENTS("addReactionSegments"),
    SET_WELREDOR_AD_LISTENER("setWelredorAdListener"),
    /**
     * Here value has an inner capital that a plain conversion of the name would not yield.
     */
    RECORD_APPNEXUS_AD_IMPRESSION("recordAppNexusAdImpression"),
    CREATE_MEDIA_TRACKER("createMediaTracker"),
    STOP_MEDIA_TRACKER("stopMediaTracker"),
    PLAY_MEDIA_TRACKER("playMediaTracker"),
    PAUSE_MEDIA_TRACKER("pauseMediaTracker"),
    TRACK_EVENT_MEDIA_TRACKER("trackEventMediaTracker"),
    /**
     * Ordinals follow declaration order, so inserting earlier entries shifts later ones.
     */
    SET_DURATION_MEDIA_TRACKER("setDurationMediaTracker")
}
