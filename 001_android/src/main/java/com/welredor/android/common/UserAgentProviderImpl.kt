/*
 * Builds a user-agent string from the platform name and the JVM http.agent property.
 */
package com.welredor.android.common

import com.welredor.android.context.PlatformProvider

class UserAgentProviderImpl(
    platformProvider: PlatformProvider
) : UserAgentProvider {

    /**
     * Computed on first read, then reused; a fixed SDK string stands in when http.agent is unset.
     */
    override val userAgent: String by lazy {
        "${platformProvider.platform.nameString}: ${System.getProperty("http.agent") ?: "Android SDK 1.8.2"}"
    }
}
