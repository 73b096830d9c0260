/*
 * Exposes one user-agent string for callers to read.
 */
package com.welredor.android.common

interface UserAgentProvider {
    val userAgent: String
}
