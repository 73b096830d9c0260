/*
 * Detects the device platform once, in the constructor, from the build manufacturer and model, a
 * package-manager system feature and the UI mode type. The result is stored in a val and never
 * changes for the life of the instance.
 */
package com.welredor.android.context

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

private const val AMAZON_MANUFACTURER = "Amazon"
private const val AMAZON_FIRE_TV_MODEL = "AFT"
private const val AMAZON_FIRE_TV_FEATURE = "amazon.hardware.fire_tv"
private const val AMAZON_FIRE_TABLET_MODEL = "KF"

interface PlatformProvider {
    val platform: Platform
}

internal class PlatformProviderImpl(val context: Context) : PlatformProvider {

    override val platform: Platform

    init {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val model: String = Build.MODEL
        val manufacturer: String = Build.MANUFACTURER

        // Branches are tried in order using case-sensitive substring checks, so an Amazon device
        // whose model contains both AFT and KF is FIRE_TV, not FIRE.
        platform = when {
            manufacturer.contains(AMAZON_MANUFACTURER) && model.contains(AMAZON_FIRE_TV_MODEL) ->
                Platform.FIRE_TV
            context.packageManager.hasSystemFeature(AMAZON_FIRE_TV_FEATURE) -> Platform.FIRE_TV
            // Remaining Amazon devices: a model containing KF is FIRE; otherwise the same TV-mode
            // test used for other makers applies.
            manufacturer.contains(AMAZON_MANUFACTURER) -> {
                if (model.contains(AMAZON_FIRE_TABLET_MODEL)) Platform.FIRE
                else {
                    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) Platform.ANDROID_TV
                    else Platform.ANDROID
                }
            }
            else -> {
                if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) Platform.ANDROID_TV
                else Platform.ANDROID
            }
        }
    }
}
