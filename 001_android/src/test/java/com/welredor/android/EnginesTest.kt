package com.welredor.android

import android.net.Uri
import com.welredor.android.internal.createDatabase
import com.welredor.stubs.backend.Backend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class EnginesTest {

    /** The example app's events, through the engine that the workspace's configuration picks. */
    private fun cohortsOfTheExamplesEvents(workspace: String): Set<String> = SdkRun(
        workspace,
        identity = "reader@example.com",
        customAliases = listOf(Alias.create("email", "fan@example.com"))
    ).use { run ->
        val shoes = EventProperties.Builder().with("category", "shoes").build()
        // Two purchases in the shoes category are what put the user in cohort 2 in the other tests
        // as well.
        run.welredor.eventTracker().track("purchase", shoes)
        run.welredor.eventTracker().track("purchase", shoes)
        // The page is closed at once. Its sports URL and title are what the classification models
        // turn into the clm cohorts.
        run.welredor.trackPage(title = "Football news", url = Uri.parse("https://news.example.com/sports/football")).close()
        // The set joins the query project's cohorts, the third-party cohort that the email alias
        // brings, the lookalike cohort and the classification models' cohorts.
        val expected = setOf("1", "2", "recent_buyer", "lookalike", "tpd_sports", "clm-reader", "clm-sports")
        // The wait is for exact equality, so an engine that adds or misses a cohort fails here
        // after 30 seconds rather than at the comparison in the test.
        run.awaitTrue("cohorts of $workspace", seconds = 30) { run.welredor.currentCohorts.toSet() == expected }
        // The set is read again after the wait, so both sides of each test's comparison are sets
        // that already matched the expected one.
        run.welredor.currentCohorts.toSet()
    }

    @Test
    fun theRhinoStateSyncScriptGivesTheNativeEnginesCohorts() {
        // The native run finishes and use closes it, stopping its backend, before the Rhino run
        // starts.
        assertEquals(cohortsOfTheExamplesEvents(NATIVE), cohortsOfTheExamplesEvents(RHINO))
    }

    @Test
    fun theOptimisedRhinoStateSyncScriptGivesTheNativeEnginesCohorts() {
        assertEquals(cohortsOfTheExamplesEvents(NATIVE), cohortsOfTheExamplesEvents(OPTIMISED))
    }

    @Test
    fun theEventSyncScriptGivesTheNativeEnginesCohorts() {
        assertEquals(cohortsOfTheExamplesEvents(NATIVE), cohortsOfTheExamplesEvents(EVENT_SYNC))
    }

    @Test
    fun onEventSyncTheHistoryOfTheUserItChangesToIsStored() {
        // This test starts its own backend so it can post to it before the SDK exists. Closing the
        // SdkRun below stops it.
        val backend = Backend(File("../stubs/data")).start()
        val key = keyOf(EVENT_SYNC)
        // Blocks until the call completes and returns the body as text. The header pair carries
        // the workspace key the same way in both places.
        fun post(path: String, body: String) = OkHttpClient().newCall(
            Request.Builder().url(backend.apiUrl + path).header("X-API-Key", key).header("Authorization", "key=$key workspace=$EVENT_SYNC")
                .post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
        // Another device of reader@example.com published two purchases.
        val user = Regex("\"user_id\":\"([^\"]+)\"").find(post("identify", """{"aliases": [{"tag": "default", "id": "reader@example.com"}]}"""))!!
            .groupValues[1]
        // A fixed time and the user id from identify make both posts the same purchase, so the
        // user has exactly two purchases to download.
        val purchase = """{"user_id": "$user", "name": "purchase", "time": "2026-01-01T10:00:00.000Z", "properties": {"category": "shoes"}}"""
        post("batch/events", "[$purchase, $purchase]")

        // The SDK starts on the same backend with no identity, so at first it runs as a new device
        // user and not as the user above.
        SdkRun(EVENT_SYNC, backend = backend).use { run ->
            run.welredor.eventTracker().track("open")
            // Waiting for the open event to be published means the device's own user is running
            // before the identity changes.
            run.awaitTrue("the device's own user is running") { run.events("open").isNotEmpty() }
            run.welredor.setIdentity("reader@example.com", 0, null)
            run.awaitTrue("the user's history is stored") {
                val stored = onWorker {
                    // The org-eventsync database is opened afresh on each poll and closed in
                    // finally, so no connection outlives a check.
                    createDatabase(RuntimeEnvironment.getApplication(), "org-eventsync").run {
                        try { eventDao().processedEventsForUser(user).blockingGet() } finally { close() }
                    }
                }
                // The check asks for exactly two, so a missing or doubled purchase keeps the wait
                // going until it fails.
                stored.count { it.name == "purchase" } == 2
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class EngineMigrationTest {

    /**
     * Each call makes a new temporary directory filled with the stubs data. Rewriting files in it
     * leaves the shared directory that other tests read unchanged.
     */
    private fun dataCopy() = Files.createTempDirectory("data").toFile().also { File("../stubs/data").copyRecursively(it) }

    @Test
    fun aDeviceMovingFromEventSyncToStateSyncMigratesItsStates() {
        val data = dataCopy()
        SdkRun(EVENT_SYNC, backend = Backend(data).start()).use { run ->
            val shoes = EventProperties.Builder().with("category", "shoes").build()
            run.welredor.eventTracker().track("purchase", shoes)
            run.welredor.eventTracker().track("purchase", shoes)
            // The user must already be in cohort 2 under event sync so that the second run can
            // show the migrated states keep it. Closing the run ends it before the configuration
            // is rewritten.
            run.awaitTrue("event sync puts the user in cohort 2") { "2" in run.welredor.currentCohorts }
        }
        // The workspace moves every device to state sync with the Rhino engine.
        val configuration = File(data, "android/$EVENT_SYNC-android-5-configuration.json")
        // The replace only acts if the file holds exactly "event_sync_migration_chance": 0.
        // Otherwise the text stays as it was and the waits below time out.
        configuration.writeText(
            configuration.readText().replace("\"event_sync_migration_chance\": 0", "\"event_sync_migration_chance\": 100, \"native_segmentation_chance_1_7_4\": 0")
        )
        // A new backend on the rewritten data serves the changed configuration. The device's
        // stores, which still hold the purchases, carry over from the first run.
        SdkRun(EVENT_SYNC, backend = Backend(data).start()).use { run ->
            run.awaitTrue("the migrated purchases are posted as legacy state") {
                // The migrated purchases show up as a legacyStates post whose state string
                // contains c-shopper-1.
                run.backend.received("legacyStates").any { "c-shopper-1" in ((it as Map<*, *>)["state"] as String) }
            }
            run.awaitTrue("the migrated states keep cohort 2") { "2" in run.welredor.currentCohorts }
        }
    }

    @Test
    fun aScriptsErrorsReachTheErrorReporter() {
        val data = dataCopy()
        // The script is the stub android.js with a line appended. Because that line comes after
        // the script's own definition, it replaces QueryManager.prototype.process with a function
        // that only calls SDK.errors.
        File(data, "android/$RHINO-android-5.js").writeText(
            File(data, "scripts/android.js").readText() +
                "\nQueryManager.prototype.process = function (events) { SDK.errors('cannot read the events'); };\n"
        )
        SdkRun(RHINO, backend = Backend(data).start()).use { run ->
            run.welredor.eventTracker().track("purchase")
            run.awaitTrue("the script's error is published") {
                run.backend.received("errors").any { (it as Map<*, *>)["error_message"] == "cannot read the events" }
            }
        }
    }
}
