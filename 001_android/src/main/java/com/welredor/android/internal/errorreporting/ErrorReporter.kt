/*
 * Shared limits and the header pattern used when building and recording error reports.
 */
package com.welredor.android.internal.errorreporting

internal const val MAX_SIZE = 10240
internal const val MAX_EXTRACTED_HEADER_SIZE = 100
internal val SCRIPT_HEADER_REGEX = "/\\*\\! (.*?) \\*/.*".toRegex(RegexOption.DOT_MATCHES_ALL)
internal const val SCRIPT_TIMEOUT_MS = 5000L
