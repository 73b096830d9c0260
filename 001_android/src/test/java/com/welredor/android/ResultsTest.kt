/*
 * Checks how results reach the app: trigger callbacks registered through triggersProvider, the
 * current cohorts, segments, activations and reactions, and the metrics published for a sampled
 * user. Each test buys shoes twice, which with the native query project puts the user in cohort 2
 * and segment 2.
 */
package com.welredor.android

import com.welredor.android.internal.Method
import com.welredor.android.metrics.SdkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ResultsTest {

    private fun SdkRun.buyShoesTwice() {
        val shoes = EventProperties.Builder().with("category", "shoes").build()
        welredor.eventTracker().track("purchase", shoes)
        welredor.eventTracker().track("purchase", shoes)
    }

    @Suppress("DEPRECATION")
    @Test
    fun triggersCallBackWhenTheUserEntersACohortAndStopWhenClosed() = SdkRun().use { run ->
        val cohorts = CopyOnWriteArrayList<List<String>>()
        val activations = CopyOnWriteArrayList<List<String>>()
        val segments = CopyOnWriteArrayList<List<Int>>()
        val results = CopyOnWriteArrayList<Any>()
        val maps = CopyOnWriteArrayList<Map<String, Any>>()
        val triggers = run.welredor.triggersProvider()
        // Only the cohorts trigger keeps its handle, so it is the only one closed.
        val cohortsAction = triggers.cohorts(Method { cohorts += it })
        triggers.cohortActivations("dfp", Method { activations += it })
        triggers.querySegments(Method { segments += it })
        triggers.triggerAction(2, Method<Any> { results += it })
        triggers.triggerActionMap(2, Method { maps += it })

        // The test waits for the start so that closing the trigger and buying run against a
        // started SDK.
        run.awaitStarted()
        // Closed before the purchases, so no list this trigger receives should contain 2.
        cohortsAction.close()
        run.buyShoesTwice()

        // The dfp activations are awaited. By then segment 2 and trigger 2 have reported too.
        run.awaitTrue("the user entered cohort 2") { activations.any { "2" in it } }
        assertTrue(segments.any { 2 in it })
        // Trigger 2 reports a Boolean. The map form gives the same value under "result".
        assertEquals(true, results.last())
        assertEquals(true, maps.last()["result"])
        // The closed trigger heard nothing of the purchases.
        assertTrue(cohorts.none { "2" in it })
    }

    @Suppress("DEPRECATION")
    @Test
    fun theCurrentResultsFollowTheQueryProjectAndTheConfiguredActivations() = SdkRun().use { run ->
        run.buyShoesTwice()
        run.awaitTrue("the purchases put the user in cohort 2") { "2" in run.welredor.currentCohorts }
        // Segments are integers, while cohorts are the same ids as strings.
        assertEquals(listOf(2), run.welredor.currentSegments)
        assertEquals(mapOf("dfp" to listOf("2"), "appnexus_adserver" to listOf("2")), run.welredor.currentActivations)
        // Reactions give, for each activation, the cohort ids as integers.
        assertEquals(mapOf("dfp" to listOf(2), "appnexus_adserver" to listOf(2)), run.welredor.currentReactions)
    }

    @Test
    fun metricsAreCountedAndPublishedForASampledUser() = SdkRun().use { run ->
        run.awaitStarted()
        run.buyShoesTwice()
        // The lambda reads the received metrics again on each call, so every poll sees new posts.
        val names = { run.backend.received("metrics").flatMap { (it as Map<*, *>)["items"] as List<*> }.map { (it as Map<*, *>)["name"] } }
        run.awaitTrue("metrics published") { "sdk_initialisation_total" in names() }
        // At least two is required, because other events may be counted besides the purchases.
        run.awaitTrue("events counted") { run.welredor.currentMetrics.totalEvents >= 2 }
        assertTrue(run.welredor.currentMetrics.state is SdkState.Running)
    }
}
