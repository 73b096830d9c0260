/*
 * Keeps one mutable copy of the page context: the ClientContextRecorder setters write it and the
 * ClientContextProvider getters read it back. Setters only store values. Getters derive strings
 * from the stored Uris on every call, so a read always reflects the latest write.
 */
package com.welredor.android.context

import android.net.Uri
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.event.api.model.ClientInfo

internal class ClientContextProviderImpl(
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider
) : ClientContextProvider, ClientContextRecorder {

    private var title: String? = null
    private var url: Uri? = null
    private var referrer: Uri? = null
    private var viewId: String? = null

    override fun title(): String? =
        title

    /**
     * Host part of the stored URL; null when no URL has been set or the Uri has no host.
     */
    override fun domain(): String? =
        url?.host

    override fun url(): String? =
        url?.toString()

    override fun referrer(): String? =
        referrer?.toString()

    override fun viewId(): String? =
        viewId

    /**
     * Builds a new snapshot on each call, combining the recorded page values with the platform
     * name and user agent read from the injected providers.
     */
    override fun clientInfo(): ClientInfo =
        ClientInfo(
            title = title,
            domain = domain(),
            url = url(),
            referrer = referrer(),
            type = platformProvider.platform.nameString,
            userAgent = userAgentProvider.userAgent
        )

    override fun setTitle(title: String?) {
        // truncate to a length of 4kb.
        this.title = title?.take(MAX_SIZE)
    }

    override fun setUrl(url: Uri?) {
        this.url = url
    }

    override fun setReferrer(referrer: Uri?) {
        this.referrer = referrer
    }

    override fun setViewId(viewId: String?) {
        this.viewId = viewId
    }

    companion object {
        /**
         * 4 * 1024 = 4096, and take() counts characters, so a 5000-character title keeps its first
         * 4096 characters.
         */
        private const val MAX_SIZE = 4 * 1024
    }
}
