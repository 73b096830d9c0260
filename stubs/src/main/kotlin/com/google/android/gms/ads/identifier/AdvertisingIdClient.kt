// Stand-in for the Play services class of this name: the device's advertising id is a device service
// and isn't rebuilt. It answers from the system property "welredor.stubs.advertisingId": an id, or
// "limited" for a user who limited ad tracking; unset, the device has no Play services.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

object AdvertisingIdClient {
    const val SETTING = "welredor.stubs.advertisingId"

    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = when (val setting = System.getProperty(SETTING)) {
        null, "" -> throw GooglePlayServicesNotAvailableException(1)
        "limited" -> Info("00000000-0000-0000-0000-000000000000", true)
        else -> Info(setting, false)
    }
}
