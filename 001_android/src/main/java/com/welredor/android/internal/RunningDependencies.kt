package com.welredor.android.internal

import java.util.UUID

/**
 * Value is in milliseconds, so 3000 is three seconds.
 */
private const val CONFIG_FF_TIMEOUT_MS: Long = 3000

/**
 * Each call yields a new random (version 4) UUID as a 36-character string.
 */
internal fun randomUUIDString(): String = UUID.randomUUID().toString()
