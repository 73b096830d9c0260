/*
 * Checks that ad requests carry the SDK's targeting. buildWithWelredorTargeting and
 * WelredorAdManagerAdRequestBuilder add the "dfp" activations under "welredor", plus the user,
 * session and view ids and a time under their own keys. The publisher's own keywords and custom
 * targeting are kept alongside these.
 */
package com.welredor.android.ads

import android.net.Uri
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.EventProperties
import com.welredor.android.NATIVE
import com.welredor.android.SdkRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdManagerTargetingTest {

    @Test
    fun requestsCarryTheDfpActivationsAndTheSdksIds() = SdkRun().use { run ->
        run.awaitStarted()
        // With no activations and no page, the targeting key is sent empty and the view id is left off.
        val before = AdManagerAdRequest.Builder().buildWithWelredorTargeting(run.welredor).customTargeting
        // The key is present even with no activations, as an empty list.
        assertEquals(listOf<String>(), before["welredor"])
        // With no page yet there is no view id, so its key is absent.
        assertFalse("prmtvvid" in before)

        val page = run.welredor.trackPage(title = "Football", url = Uri.parse("https://news.example.com/sports"))
        val shoes = EventProperties.Builder().with("category", "shoes").build()
        run.welredor.eventTracker().track("purchase", shoes)
        run.welredor.eventTracker().track("purchase", shoes)
        // The classification models add clm-reader, once the user is in cohort 1.
        run.awaitTrue("cohorts activated for dfp") { run.welredor.currentActivations["dfp"] == listOf("1", "2", "clm-reader") }

        val request = WelredorAdManagerAdRequestBuilder(run.welredor)
            .addKeyword("football")
            .addCustomTargeting("section", "sports")
            .build()
        val targeting = request.customTargeting
        assertEquals(listOf("1", "2", "clm-reader"), targeting["welredor"])
        assertEquals(listOf(run.welredor.currentUserId()), targeting["puid"])
        // The NATIVE constant is sent under "prmtvwid".
        assertEquals(listOf(NATIVE), targeting["prmtvwid"])
        assertEquals(listOf(run.welredor.sessionId()), targeting["prmtvsid"])
        // The view id of the page tracked above is sent under "prmtvvid".
        assertEquals(listOf(run.welredor.viewId()), targeting["prmtvvid"])
        // The time is sent as exactly one value; the value itself is not checked.
        assertEquals(1, targeting["ptime"]!!.size)
        // The publisher's custom targeting and keywords survive next to the SDK's keys.
        assertEquals(listOf("sports"), targeting["section"])
        assertEquals(setOf("football"), request.keywords)
        page.close()
    }
}
