package com.welredor.android.engine

/**
 * The id of this device, the event source of its states.
 */
@JvmInline
internal value class DeviceId(val value: String)
