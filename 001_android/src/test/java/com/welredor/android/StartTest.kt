/*
 * Starts the SDK against the native query project and checks the cohorts, published events, posted
 * state and running state that two purchases lead to. It also checks that a disabled configuration
 * or a wrong API key leaves the SDK doing nothing, and that the builder refuses to build without
 * an API key.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val shoes = EventProperties.Builder().with("category", "shoes").build()

    @Test
    fun theSdkStartsRunsTheNativeQueryProjectAndPublishesWhatItTracks() = SdkRun().use { run ->
        run.welredor.eventTracker().track("purchase", shoes)
        run.welredor.eventTracker().track("purchase", shoes)

        run.awaitTrue("cohorts from the query project") { "2" in run.welredor.currentCohorts }
        // Filtering to these three ids keeps the SDK's order: 2 before recent_buyer, and cohort 1
        // absent because no page was tracked.
        assertEquals(listOf("2", "recent_buyer"), run.welredor.currentCohorts.filter { it in setOf("1", "2", "recent_buyer") })
        run.awaitTrue("events published with their cohorts") { run.events("purchase").size == 2 }
        run.awaitTrue("state posted to /v1.0/state") { run.backend.received("states").isNotEmpty() }
        assertTrue(run.welredor.currentMetrics.state is SdkState.Running)
    }

    @Test
    fun aDisabledConfigurationOrAWrongKeyLeavesTheSdkOffAndTheBuilderRequiresItsParts() {
        // The disabled workspace's configuration turns the SDK off, so the tracked purchase goes
        // nowhere.
        SdkRun(DISABLED).use { run ->
            run.welredor.eventTracker().track("purchase")
            Thread.sleep(3000)
            // Joining both lists makes one assertion cover both events and identify posts.
            assertEquals(emptyList<Any?>(), run.backend.received("events") + run.backend.received("identities"))
            assertTrue(run.welredor.currentMetrics.state !is SdkState.Running)
        }
        // The stand-in refuses the configuration with 401, a client error the SDK does not retry.
        SdkRun(NATIVE, apiKey = keyOf(RHINO)).use { run ->
            run.welredor.eventTracker().track("purchase")
            // There is no signal for work that never happens, so the test sleeps and then checks
            // that nothing arrived.
            Thread.sleep(3000)
            assertEquals(emptyList<Any?>(), run.backend.received("events"))
            assertEquals(emptyList<String>(), run.welredor.currentCohorts)
        }
        val builder = Welredor.Builder().context(RuntimeEnvironment.getApplication()).workspaceId(UUID.fromString(NATIVE))
        // A builder without an API key throws on build.
        assertThrows(IllegalStateException::class.java) { builder.build() }
        // Adding the key is enough to build. The SDK is closed at once so it does no work in this
        // test.
        builder.apiKey(UUID.fromString(keyOf(NATIVE))).build().close()
    }
}
