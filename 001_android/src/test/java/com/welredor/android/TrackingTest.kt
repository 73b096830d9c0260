/*
 * Exercises the SDK's tracking API under Robolectric. Most tests start the SDK in an SdkRun, track
 * through its trackers, and then poll the run's published events, because publishing happens later
 * than the track call. Published events are read back as untyped maps, so fields are cast at each
 * step. One test builds ScopedTrackerImpl directly with a recording tracker, so it can check the
 * order of events without a backend. Each SdkRun is closed by use when its test ends.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    @Test
    fun customEventsArePublishedWithTheirPropertiesAndCohortsAndBadNamesAreRefused() = SdkRun().use { run ->
        run.awaitStarted()
        val tracker = run.welredor.eventTracker()
        tracker.track("purchase", EventProperties.Builder().with("category", "shoes").with("price", 30).build())
        tracker.track("purchase", EventProperties.Builder().with("category", "shoes").build())
        // A bad name is refused at the call itself, so assertThrows sees it, and the final
        // assertion shows nothing under that name is ever published.
        assertThrows(IllegalArgumentException::class.java) { tracker.track("not valid!") }

        run.awaitTrue("both purchases published") { run.events("purchase").size == 2 }
        // Each published event keeps its properties as a nested untyped map under "properties".
        val properties = run.events("purchase").map { it["properties"] as Map<*, *> }
        assertEquals(listOf("shoes", "shoes"), properties.map { it["category"] })
        // The integer 30 comes back as 30.0, so the expectation is a Double; mapNotNull drops the
        // second purchase, which had no price.
        assertEquals(listOf(30.0), properties.mapNotNull { it["price"] })
        // Cohort membership comes from the two purchases and is computed after they are processed,
        // so it is polled rather than read once.
        run.awaitTrue("the purchases put the user in cohort 2") { "2" in run.welredor.currentCohorts }
        tracker.track("later")
        // The "later" event is tracked only after the cohort is known, so its "cohorts" list can
        // be expected to hold "2".
        run.awaitTrue("a later event carries the cohorts") { run.events("later").any { "2" in (it["cohorts"] as List<*>) } }
        assertEquals(emptyList<Any>(), run.events("not valid!"))
    }

    /**
     * The suppression covers the old-style setTitle call; only the title given to trackPage is
     * asserted in the client info.
     */
    @Suppress("DEPRECATION")
    @Test
    fun aPageTrackerSendsItsViewAndCompletionWithThePageAndItsViewId() = SdkRun().use { run ->
        run.awaitStarted()
        run.welredor.setTitle("Old style title")
        val page = run.welredor.trackPage(title = "Football", url = Uri.parse("https://news.example.com/sports"))
        page.track("scroll")
        // The view id is set some time after the page opens, so it is awaited and read before
        // close.
        run.awaitTrue("the page's view id is known") { run.welredor.viewId() != null }
        val viewId = run.welredor.viewId()
        page.close()

        run.awaitTrue("page events published") { run.events("PageviewComplete").isNotEmpty() }
        // single() also checks that exactly one Pageview was published.
        val pageview = run.events("Pageview").single()
        assertEquals(viewId, pageview["view_id"])
        assertEquals(viewId, run.events("scroll").single()["view_id"])
        // The page's title and url are published under properties.client rather than at the top
        // level.
        val client = (pageview["properties"] as Map<*, *>)["client"] as Map<*, *>
        assertEquals("Football", client["title"])
        assertEquals("https://news.example.com/sports", client["url"])
        assertNotNull(run.welredor.sessionId())
        assertEquals(run.welredor.sessionId(), pageview["session_id"])
    }

    @Test
    fun aPageClosedBeforeItsEngagementSettingArrivesStillSendsItsCompletion() {
        // Left pending, so the tracker is closed while its engagement setting is still unknown.
        val enabled = SingleSubject.create<Boolean>()
        val tracked = mutableListOf<String>()
        // Both overloads record only the event name, so the list shows which events were sent and
        // in what order.
        val events = object : ContextualEventTracker {
            override fun track(eventName: String, clientInfo: ClientInfo, viewId: String?, eventType: EventType) { tracked += eventName }
            override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: String?, eventType: EventType) {
                tracked += eventName
            }
        }
        val client = ClientInfo(null, null, null, null, "android", null)
        // close is called at once, before the subject has emitted.
        ScopedTrackerImpl(enabled, "Pageview", "PageviewEngagement", "PageviewComplete", client, events, Single.just(0L), "v1", null) { 0L }
            .close()
        // Only now does the setting arrive; the view and completion are still sent in order, and
        // no PageviewEngagement appears in the list.
        enabled.onSuccess(true)
        assertEquals(listOf("Pageview", "PageviewComplete"), tracked)
    }

    @Test
    fun aVideoTrackerSendsItsViewAndCompletionAndItsOwnEvents() = SdkRun().use { run ->
        val video = run.welredor.createVideoTracker(duration = 10_000, title = "Highlights")
        // This test does not wait for start; the video tracker is used straight away.
        video.play(0)
        video.track("chapter")
        video.pause()
        video.stop()

        // Stopping the video leads to a VideoCompletion, which is awaited as the sign that all its
        // events are out.
        run.awaitTrue("video events published") { run.events("VideoCompletion").isNotEmpty() }
        val view = run.events("Videoview").single()
        // An event tracked through the video tracker carries the same view id as its Videoview.
        assertEquals(view["view_id"], run.events("chapter").single()["view_id"])
        assertTrue(((view["properties"] as Map<*, *>)["local_time"] as String).isNotEmpty())
    }
}
