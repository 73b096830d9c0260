package com.welredor.android

import android.net.Uri
import com.welredor.android.identity.AliasProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Test
    fun markedPropertiesArePublishedWithGeoIspAndWatsonFields() = SdkRun().use { run ->
        run.awaitStarted()
        val page = run.welredor.trackPage(title = "Football news", url = Uri.parse("https://news.example.com/sports/football"))
        // The marker constants stand for values the SDK fills from its lookups. A string that only
        // looks like a marker is kept as written.
        page.track(
            "read",
            EventProperties.Builder()
                .with("geo", EventProperties.GEO_INFO)
                .with("isp", EventProperties.ISP_INFO)
                .with("topics", EventProperties.ALCHEMY_TAXONOMY_LABELS)
                .with("plain", "\$not_a_marker")
                .withEventProperties("items", listOf(EventProperties.from("topics" to EventProperties.ALCHEMY_TAXONOMY_LABELS), EventProperties.from("name" to "second")))
                .build()
        )
        run.awaitTrue("the event is published") { run.events("read").isNotEmpty() }
        val properties = run.events("read").single()["properties"] as Map<*, *>
        assertEquals("Dublin", (properties["geo"] as Map<*, *>)["city"])
        assertEquals("Loopback Networks", (properties["isp"] as Map<*, *>)["isp"])
        assertEquals(listOf("/news", "/sports", "/sports/football"), properties["topics"])
        assertEquals("\$not_a_marker", properties["plain"])
        // A list keeps its order while its nested properties wait for their lookups.
        assertEquals("second", ((properties["items"] as List<*>)[1] as Map<*, *>)["name"])
    }

    @Test
    fun anAliasInTpdAliasesBringsThirdPartySegmentsAndTheirUsageIsPublished() {
        // Only the email tag is in tpd_aliases: the same alias under another tag brings nothing.
        SdkRun(customAliases = listOf(Alias.create("crm", "fan@example.com"))).use { run ->
            run.awaitStarted()
            // Waiting for identify means the alias had its chance to bring segments. The sleep
            // then gives a wrong cohort time to appear before the negative check.
            run.awaitTrue("identified") { run.backend.received("identities").isNotEmpty() }
            Thread.sleep(2000)
            assertFalse("tpd_sports" in run.welredor.currentCohorts)
        }
        // The same alias under the email tag is the one that brings the tpd_sports segment.
        SdkRun(customAliases = listOf(Alias.create("email", "fan@example.com"))).use { run ->
            run.awaitTrue("the third-party segment puts the user in tpd_sports") { "tpd_sports" in run.welredor.currentCohorts }
            run.awaitTrue("its usage is published") {
                // The usage post maps each cohort to its provider and that provider's segment
                // names.
                run.backend.received("tpdUsage").any {
                    (it as Map<*, *>)["tpd_segments"] == mapOf("tpd_sports" to mapOf("provider-1" to listOf("sports")))
                }
            }
        }
    }

    @Test
    fun theLookalikeModelPutsTheUserInTheLookalikeCohortOnceItsSegmentIsActive() = SdkRun().use { run ->
        // With no segment active, the model scores 0.5, under its 0.7 threshold.
        run.welredor.eventTracker().track("open")
        // A published event carries the cohorts current at that time, so the open event shows the
        // state before any purchase.
        run.awaitTrue("an event is published with the cohorts") { run.events("open").isNotEmpty() }
        assertFalse("lookalike" in run.events("open").single()["cohorts"] as List<*>)
        val shoes = EventProperties.Builder().with("category", "shoes").build()
        run.welredor.eventTracker().track("purchase", shoes)
        run.welredor.eventTracker().track("purchase", shoes)
        // After the two purchases, segment 2 is active and raises the model's score above the
        // threshold.
        run.awaitTrue("segment 2 weighs 1.5 in the model") { "lookalike" in run.welredor.currentCohorts }
    }

    @Test
    fun classificationModelCohortsJoinTheCohortsAndTheirActivations() = SdkRun().use { run ->
        run.awaitStarted()
        // Closing the page right away sends what the classification models need to score it.
        run.welredor.trackPage(title = "Football news", url = Uri.parse("https://news.example.com/sports/football")).close()
        run.awaitTrue("the models' cohorts joined") { run.welredor.currentCohorts.containsAll(listOf("1", "clm-reader", "clm-sports")) }
        run.awaitTrue("their activations joined") {
            // Exact equality shows that each model cohort joins only the activations configured
            // for it, alongside cohort 1.
            run.welredor.currentActivations == mapOf("dfp" to listOf("1", "clm-reader"), "appnexus_adserver" to listOf("clm-sports"))
        }
        // The last classification post carries the user's cohort values as doubles.
        assertEquals(listOf(1.0), (run.backend.received("classifications").last() as Map<*, *>)["userCohorts"])
    }

    /**
     * reportError is reached through a subclass, so the test gives it a public fail method.
     */
    private class FailingAliasProvider : AliasProvider("crm") {
        fun fail() = reportError(IllegalStateException("crm unreachable"))
    }

    @Test
    fun anErrorReportedByAnAliasProviderIsPublished() {
        val crm = FailingAliasProvider()
        SdkRun(aliasProviders = listOf(crm)).use { run ->
            run.awaitStarted()
            crm.fail()
            run.awaitTrue("the error is published") {
                // The message is compared as a whole string. The stack trace must contain the
                // exception's own toString line.
                run.backend.received("errors").any {
                    (it as Map<*, *>)["error_message"] == "Error in alias provider 'crm" &&
                        "java.lang.IllegalStateException: crm unreachable" in (it["stack_trace"] as List<*>)
                }
            }
        }
    }
}
