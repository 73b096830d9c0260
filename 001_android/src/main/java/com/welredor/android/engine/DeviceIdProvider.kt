/*
 * Declares the contract for exposing one device identifier as a DeviceId.
 */
package com.welredor.android.engine

internal interface DeviceIdProvider {
    val deviceId: DeviceId
}
