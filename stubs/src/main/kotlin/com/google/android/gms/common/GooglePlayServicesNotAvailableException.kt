// Stand-in for the Play services class of this name (a device service, not rebuilt).
package com.google.android.gms.common

class GooglePlayServicesNotAvailableException(val errorCode: Int) : Exception("Google Play services is not available ($errorCode)")
