/*
 * Contract for receiving third-party data maps for tracking.
 */
package com.welredor.android.thirdparty

interface ThirdPartyDataTracker {
    fun track(thirdPartyData: Map<String, List<String>>)
}
