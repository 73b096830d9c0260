package com.welredor.android

import android.net.Uri
import androidx.annotation.CheckResult
import com.welredor.android.metrics.SdkMetrics
import java.io.Closeable
import java.util.Date

/**
 * Interface for a Welredor client
 */
public interface WelredorApi : WelredorSdk, Closeable {

    /**
     * currentMetrics is the only property this interface exposes. The cohort, segment, activation
     * and reaction getters exist on Welredor alone. Because the interface is Closeable, an
     * instance works with Kotlin's use block, which calls close on exit. A call written
     * setIdentity(id) resolves to the one-argument overload, not the three-argument one with
     * defaults, because Kotlin prefers a candidate that needs no default values. The
     * LOWEST_PRIORITY and NEVER_EXPIRE defaults therefore apply only when at least one of priority
     * or expiry is given, and null may be passed explicitly for either. clearPersistentData comes
     * in a callback form and a suspend form returning Result. The outcome is reported either
     * through onSuccess and onFailure or as a successful or failed Result.
     */
    public val currentMetrics: SdkMetrics

    /**
     * Provide an identity mapping for the current user.  This can be called whenever you have a new
     * identity for the user.
     *
     * @param identity Your customer ID or other primary identity resolution strategy
     * @param priority The priority for the identity alias. Defaults to [Alias.LOWEST_PRIORITY].
     * @param expiry The expiry for the identity alias. Defaults to [Alias.NEVER_EXPIRE].
     */
    public fun setIdentity(identity: String, priority: Int? = Alias.LOWEST_PRIORITY, expiry: Date? = Alias.NEVER_EXPIRE)

    /**
     * Provide an identity mapping for the current user.
     *
     * @param identity Your customer ID or other primary identity resolution strategy
     */
    public fun setIdentity(identity: String)

    /**
     * Provide alias mapping for the current user.  See [setIdentity] for details on the behaviour and
     * usage patterns.
     *
     * @param aliases the list of aliases to use
     */
    public fun setIdentity(aliases: List<Alias>)

    /**
     * Returns the [EventTracker] instance for the current [Welredor] SDK.
     */
    @CheckResult
    public fun eventTracker(): EventTracker

    /**
     * Returns the [TriggersProvider] instance for the current [Welredor] SDK.
     */
    @CheckResult
    public fun triggersProvider(): TriggersProvider

    /**
     * Set the title of the page currently shown to the user.
     *
     * @param title The page currently shown.
     *
     * @deprecated Please use the [PageTracker] api to track page title.
     */
    @Deprecated("Please use the PageTracker api to track page title.")
    public fun setTitle(title: String?)

    /**
     * Set the url of the page currently shown to the user.
     *
     * @param url The url currently shown.
     *
     * @deprecated Please use the [PageTracker] api to track page url.
     */
    @Deprecated("Please use the PageTracker api to track page url.")
    public fun setUrl(url: Uri?)

    /**
     * Set the referrer of the page currently shown to the user.
     *
     * @param referrer The referrer of the current page.
     *
     * @deprecated Please use the [PageTracker] api to track page referrer.
     */
    @Deprecated("Please use the PageTracker api to track page referrer.")
    public fun setReferrer(referrer: Uri?)

    /**
     * Returns a [PageTracker] instance for tracking page views.
     *
     * @param eventProperties Optional [EventProperties] to be included with the view
     *
     * @param title overrides the title provided, by default this is null
     *
     * @param url overrides the url provided, by default this is null
     *
     * @param referrer overrides the referrer provided, by default this is null
     */
    @CheckResult
    public fun trackPage(
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null
    ): PageTracker

    /**
     * Returns a [MediaTracker] instance for media tracking.
     *
     * @param duration Duration of the video.
     *
     * @param eventProperties Optional [EventProperties] to be included
     *
     * @param title Overrides the title provided, by default this is null
     *
     * @param url Overrides the url provided, by default this is null
     *
     * @param referrer Overrides the referrer provided, by default this is null
     */
    public fun createVideoTracker(
        duration: Long,
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null
    ): MediaTracker

    /**
     * Sets whether developer mode is enabled or not.
     */
    public fun setDeveloperMode(enable: Boolean)

    /**
     * Remove all the workspace persisted data from the device.
     *
     * @param onSuccess called when the workspace data has been cleared.
     *
     * @param onFailure called when an error happened clearing the data.
     */
    public fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit)

    /**
     * Remove all the workspace persisted data from the device.
     *
     * @return a [Result] with [Unit] if the data has been cleared and with [Throwable] if something went wrong.
     */
    public suspend fun clearPersistentData(): Result<Unit>
}
