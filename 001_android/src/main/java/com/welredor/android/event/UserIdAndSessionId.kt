/*
 * Pairs a user id with its session id; value equality lets distinctUntilChanged skip repeated
 * pairs.
 */
package com.welredor.android.event

data class UserIdAndSessionId(val userId: String, val sessionId: String)
