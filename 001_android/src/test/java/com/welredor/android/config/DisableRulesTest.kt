/*
 * Checks isSdkEnabled, which decides from OS version, manufacturer, app id, app version, SDK
 * version and an SdkConfiguration whether the SDK may run. The helper fixes typical values, so
 * each assertion varies one input.
 */
package com.welredor.android.config

import com.welredor.android.config.api.model.SdkConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test

class DisableRulesTest {

    /**
     * The SDK version is fixed at "1.8.2" and is the value that disableSdk patterns are matched
     * against.
     */
    private fun enabled(config: SdkConfiguration, os: String = "14", manufacturer: String = "Google", app: String = "com.app", version: String = "2.1") =
        isSdkEnabled(manufacturer, os, app, version, "1.8.2", config)

    @Test
    fun osSdkAndAppPatternsDisableTheSdk() {
        val defaults = SdkConfiguration(organisationId = "org")
        // "4.4.2" is disabled by default but "41" is not, so a default entry does not match a
        // longer version.
        assertEquals(listOf(true, false, true), listOf("14", "4.4.2", "41").map { enabled(defaults, os = it) })
        // Amazon devices have their own defaults, and a workspace list replaces them.
        assertEquals(false, enabled(defaults, os = "4.5.1", manufacturer = "Amazon"))
        assertEquals(true, enabled(defaults, os = "4.4.2", manufacturer = "Amazon"))
        // An empty android list replaces the defaults, so nothing is disabled.
        assertEquals(true, enabled(defaults.copy(disableOs = mapOf("android" to emptyList())), os = "4.4.2"))

        assertEquals(false, enabled(defaults.copy(disableSdk = listOf("1.8.?"))))
        // "1.8" does not disable "1.8.2", so a pattern must match the whole version, not a prefix
        // of it.
        assertEquals(true, enabled(defaults.copy(disableSdk = listOf("1.8"))))

        val apps = defaults.copy(disableApp = mapOf("com.*" to listOf("2.*")))
        // Only "com.app" at "2.1" is disabled: the app pattern and one of its version patterns
        // must both match.
        assertEquals(listOf(false, true, true), listOf("com.app" to "2.1", "com.app" to "3.0", "org.app" to "2.1").map { (app, v) -> enabled(apps, app = app, version = v) })
    }
}
