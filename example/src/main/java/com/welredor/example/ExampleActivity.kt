package com.welredor.example

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.welredor.android.Alias
import com.welredor.android.EventProperties
import com.welredor.android.Welredor
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.ads.WelredorAdManagerAdRequestBuilder
import com.welredor.android.Method
import com.welredor.android.rhinoengine.RhinoEngineFactory
import java.util.UUID

/**
 * An app screen that uses the SDK: it starts Welredor against the backend whose URLs it is given,
 * identifies its user (with the advertising id as an alias), tracks a purchase, a page and a
 * video, and builds Ad Manager requests with the user's cohorts.
 */
class ExampleActivity : Activity() {
    lateinit var welredor: Welredor

    /** The cohorts as the SDK's trigger last told them. */
    @Volatile
    var cohortsHeard: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        welredor = Welredor(
            context = this,
            workspaceId = UUID.fromString(intent.getStringExtra(WORKSPACE_ID)),
            apiKey = UUID.fromString(intent.getStringExtra(API_KEY)),
            aliasProviders = listOf(AaidAliasProvider(this)),
            identity = "reader@example.com",
            customAliases = listOf(Alias.create("email", "fan@example.com")),
            engineFactoryCreator = { moshi -> RhinoEngineFactory(moshi) },
            baseUrl = intent.getStringExtra(API_URL)!!,
            cdnBaseUrl = intent.getStringExtra(CDN_URL)!!
        )
        welredor.triggersProvider().cohorts(Method { cohortsHeard = it })
        // The marker is replaced by the user's location when the event is sent.
        val shoes = EventProperties.Builder().with("category", "shoes").with("where", EventProperties.GEO_INFO).build()
        welredor.eventTracker().track("purchase", shoes)
        welredor.eventTracker().track("purchase", shoes)

        val page = welredor.trackPage(title = "Football news", url = Uri.parse("https://news.example.com/sports/football"))
        page.track("scroll")
        page.close()

        val video = welredor.createVideoTracker(duration = 60_000, title = "Highlights")
        video.play(0)
        video.pause()
        video.stop()
    }

    /** The ad request that an ad view on this screen would load. */
    fun adRequest() = WelredorAdManagerAdRequestBuilder(welredor)
        .addKeyword("football")
        .setContentUrl("https://news.example.com/sports/football")
        .build()

    override fun onDestroy() {
        welredor.close()
        super.onDestroy()
    }

    companion object {
        const val WORKSPACE_ID = "workspaceId"
        const val API_KEY = "apiKey"
        const val API_URL = "apiUrl"
        const val CDN_URL = "cdnUrl"
    }
}
