package com.welredor.example

import android.content.Intent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.welredor.stubs.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Runs the example app under Robolectric against the backend stand-in, on 127.0.0.1, and prints
 * what the SDK did and what it reads back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        val backend = Backend(File("../stubs/data")).start()
        // The device's advertising id, as the Play services stand-in gives it.
        System.setProperty(AdvertisingIdClient.SETTING, "38400000-8cf0-11bd-b23e-10b96e40000d")
        // -Dexample.workspace picks another workspace of stubs/data, and so another engine; its key is its id with an "a" in front.
        val workspace = System.getProperty("example.workspace", "11111111-1111-4111-8111-111111111111")
        val intent = Intent()
            .putExtra(ExampleActivity.WORKSPACE_ID, workspace)
            .putExtra(ExampleActivity.API_KEY, "a" + workspace.drop(1))
            .putExtra(ExampleActivity.API_URL, backend.apiUrl)
            .putExtra(ExampleActivity.CDN_URL, backend.cdnUrl)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val welredor = controller.get().welredor

        // The SDK works in the background; the example waits until its events reached the backend.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline &&
            (backend.received("events").size < 6 || backend.received("states").isEmpty() || welredor.currentCohorts.isEmpty())
        ) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(200)
        }

        println("Backend stand-in: CDN ${backend.cdnUrl}, API ${backend.apiUrl}")
        println("Identities sent: ${backend.received("identities").map { (it as Map<*, *>)["aliases"] }}")
        println("User id now ${welredor.currentUserId()}")
        backend.received("events").map { it as Map<*, *> }.forEach {
            println("Event published: ${it["name"]} cohorts=${it["cohorts"]} properties=${it["properties"]}")
        }
        println("States posted to /v1.0/state: ${backend.received("states").size}")
        println("Cohorts: ${welredor.currentCohorts}")
        println("Segments: ${welredor.currentSegments}")
        println("Activations: ${welredor.currentActivations}")
        println("Metrics: ${welredor.currentMetrics}")
        println("Ad Manager request targeting: ${controller.get().adRequest().customTargeting}")
        println("Reactions: ${welredor.currentReactions}")
        println("Cohorts heard by the trigger: ${controller.get().cohortsHeard}")
        var cleared: String? = null
        welredor.clearPersistentData({ cleared = "Persistent data cleared" }, { cleared = "Clearing failed: $it" })
        val clearDeadline = System.currentTimeMillis() + 10_000
        while (cleared == null && System.currentTimeMillis() < clearDeadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        println(cleared)
        controller.pause().stop().destroy()
        backend.stop()
    }
}
