/*
 * Returns the second element of a userIdAndSession pair of strings.
 */
package com.welredor.android.engine

internal object SecondOfPair : (Pair<String, String>) -> String {
    override fun invoke(userIdAndSession: Pair<String, String>): String {
        return userIdAndSession.second
    }
}
