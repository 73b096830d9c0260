package com.welredor.android.aaid

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.welredor.android.SdkRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AaidAliasProviderTest {

    @After
    fun clearSetting() {
        System.clearProperty(AdvertisingIdClient.SETTING)
    }

    /** Starts the SDK with the advertising id provider and returns the aaid aliases it identified, and the errors reported. */
    private fun identifiedAaids(setting: String?): Pair<List<Any?>, List<Any?>> {
        setting?.let { System.setProperty(AdvertisingIdClient.SETTING, it) }
        return SdkRun(identity = "reader@example.com", aliasProviders = listOf(AaidAliasProvider(RuntimeEnvironment.getApplication()))).use { run ->
            fun aaids() = run.backend.received("identities")
                .flatMap { (it as Map<*, *>)["aliases"] as List<*> }.map { it as Map<*, *> }
                .filter { it["tag"] == "aaid" }.map { it["id"] }
            // The id is looked up in the background, so an id that is set may come with a later identify.
            run.awaitTrue("identified") { run.backend.received("identities").isNotEmpty() && (setting in listOf(null, "limited") || aaids().isNotEmpty()) }
            aaids() to run.backend.received("errors")
        }
    }

    @Test
    fun theAdvertisingIdIsIdentifiedAsTheAaidAlias() {
        assertEquals(listOf("38400000-8cf0-11bd-b23e-10b96e40000d"), identifiedAaids("38400000-8cf0-11bd-b23e-10b96e40000d").first)
    }

    @Test
    fun limitedAdTrackingClearsTheAliasAndMissingPlayServicesSetNoneAndReportNothing() {
        assertEquals(listOf<Any?>() to listOf<Any?>(), identifiedAaids("limited"))
        assertEquals(listOf<Any?>() to listOf<Any?>(), identifiedAaids(null))
    }
}
