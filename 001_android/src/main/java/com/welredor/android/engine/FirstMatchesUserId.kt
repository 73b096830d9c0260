/*
 * Predicate that is true when the first element of a pair equals the stored user id.
 */
package com.welredor.android.engine

internal class FirstMatchesUserId(private val userId: String) : (Pair<String, String>) -> Boolean {
    override fun invoke(userIdAndSession: Pair<String, String>): Boolean {
        return userIdAndSession.first == userId
    }
}
