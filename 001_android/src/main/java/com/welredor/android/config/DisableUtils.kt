/*
 * Decides whether the SDK may run: the OS version, SDK version and app version are checked against
 * wildcard patterns from the configuration, and any single match returns false.
 */
package com.welredor.android.config

import com.welredor.android.config.api.model.SdkConfiguration
import kotlin.text.Regex

fun isSdkEnabled(
    manufacturer: String,
    osVersion: String,
    appId: String,
    appVersion: String,
    sdkVersion: String,
    config: SdkConfiguration
): Boolean {
    val amazonPreLollipopVersions = listOf("3", "4", "4.5.1")
    val androidPreLollipopVersions = listOf("4.*", "3.*", "2.*", "1.*")
    // The manufacturer must equal "Amazon" exactly, and a configured list replaces the default
    // list instead of extending it.
    val disableOS = if (manufacturer == "Amazon")
        config.disableOs["amazon"] ?: amazonPreLollipopVersions
    else
        config.disableOs["android"] ?: androidPreLollipopVersions

    return !(
        disableOS.map { it.mapToRegex() }.any { it.matches(osVersion) }
            || config.disableSdk.map { it.mapToRegex() }.any { it.matches(sdkVersion) }
            || config.disableApp.filterKeys { it.mapToRegex().matches(appId) }.values.any {
                it.map { s -> s.mapToRegex() }.any { it.matches(appVersion) }
            }
        )
}

private fun String.mapToRegex(): Regex {
    // Dots are escaped first, so "4.*" becomes "4\..*"; matches() needs the whole string, so it
    // matches "4.4.2" but not "14.0".
    return replace(".", "\\.").replace("*", ".*").replace("?", ".").toRegex()
}
