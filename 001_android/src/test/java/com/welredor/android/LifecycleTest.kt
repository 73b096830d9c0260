package com.welredor.android

import android.util.Log
import com.squareup.moshi.Moshi
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.internal.createDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Opens the org-native database afresh and closes it in finally, off the main thread through
     * onWorker, so each count sees what the SDK has written so far.
     */
    private fun storedEvents() = onWorker {
        createDatabase(context, "org-native").run {
            try { eventDao().countEventsSynchronous() } finally { close() }
        }
    }

    @Test
    fun clearingPersistentDataEmptiesTheStoresAndTheSdkGoesOn() {
        SdkRun().use { run ->
            run.awaitStarted()
            run.welredor.eventTracker().track("first")
            run.awaitTrue("the event was stored and published") { run.events("first").isNotEmpty() }
            // clearPersistentData suspends. runBlocking waits for it, and isSuccess checks the
            // Result it returns.
            assertTrue(runBlocking { run.welredor.clearPersistentData() }.isSuccess)
            // A count of zero right after the call shows that the clearing had finished when the
            // suspend call returned.
            assertEquals(0, storedEvents())

            var cleared = false
            // The callback form reports through its first lambda. The error lambda rethrows the
            // failure. The flag is polled because the callback may come later.
            run.welredor.clearPersistentData({ cleared = true }, { throw it })
            run.awaitTrue("the callback form reports success") { cleared }
            run.welredor.eventTracker().track("second")
            // The SDK keeps tracking and publishing after its data was cleared.
            run.awaitTrue("the SDK goes on") { run.events("second").isNotEmpty() }
        }
        // A second started run leaves the native workspace's configuration cached for the static
        // clear below.
        SdkRun().use { it.awaitStarted() }
        // The workspace's cached configuration leads to its organisation's stores, which are cleared.
        val configs = RepositoryImpl("configs", context, Moshi.Builder().build())
        // This is the precondition for the static clear: a configuration must be cached under the
        // workspace id.
        assertNotNull(configs.get(NATIVE))
        // The static form needs only a context and a workspace id, not a running SDK.
        onWorker { Welredor.clearPersistentData(context, UUID.fromString(NATIVE)) }
        // The cached configuration is removed as well as the events.
        assertNull(configs.get(NATIVE))
        assertEquals(0, storedEvents())
        // With no cached configuration there is nothing to clear.
        onWorker { Welredor.clearPersistentData(context, UUID.fromString(RHINO)) }
    }

    @Test
    fun developerModeShowsTheInfoMessagesAndCloseStopsTheWork() {
        // The tag's level as `setprop log.tag.Welredor WARN` sets it; unset, Android lets INFO through.
        ShadowLog.setLoggable("Welredor", Log.WARN)
        // Only INFO entries count, so WARN and ERROR messages from the SDK do not affect these
        // checks.
        fun infoMessages() = ShadowLog.getLogsForTag("Welredor").filter { it.type == Log.INFO }.map { it.msg }
        SdkRun().use { run ->
            run.awaitStarted()
            run.welredor.setDeveloperMode(false)
            val page = run.welredor.trackPage(title = "Football", url = null)
            page.pause()
            // With developer mode off and the tag at WARN, pausing the page logs nothing at INFO.
            assertEquals(emptyList<String>(), infoMessages())
            run.welredor.setDeveloperMode(true)
            page.pause()
            // With developer mode on, INFO messages get through despite the tag's level. The log
            // list is the failure message.
            assertTrue(infoMessages().toString(), infoMessages().any { it.startsWith("Page paused") })

            run.welredor.close()
            run.welredor.eventTracker().track("afterClose")
            // There is no signal that work has stopped, so the test sleeps 2.5 seconds and then
            // checks that nothing was published.
            Thread.sleep(2500)
            assertEquals(emptyList<Any>(), run.events("afterClose"))
            // A second close must not throw. SdkRun.close calls it once more.
            run.welredor.close()
        }
    }

    @Test
    fun companionLibraryHooksPublishTheirEvents() = SdkRun().use { run ->
        run.awaitStarted()
        run.welredor.recordGamTargeting(listOf("2"))
        run.welredor.recordAppNexusTargeting(listOf("2"))
        run.welredor.recordAppNexusAdImpression("a-1", 7, "12", "csm", "banner", 250, "t-1", listOf("welredor" to "2"))
        // trackApiCall returns the block's own result, here 4.
        assertEquals(4, run.welredor.trackApiCall(com.welredor.android.metrics.ApiFunction.TRACK_EVENT) { 2 + 2 })
        run.awaitTrue("the ad impression was published") { run.events("AppNexusAdImpression").isNotEmpty() }
        // single() also checks that exactly one impression was published.
        val properties = run.events("AppNexusAdImpression").single()["properties"] as Map<*, *>
        assertTrue(properties.toString(), properties.toString().contains("a-1"))
    }
}
