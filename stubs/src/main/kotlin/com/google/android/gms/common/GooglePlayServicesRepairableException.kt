// Stand-in for the Play services class of this name (a device service, not rebuilt).
package com.google.android.gms.common

class GooglePlayServicesRepairableException(val connectionStatusCode: Int, message: String) : Exception(message)
