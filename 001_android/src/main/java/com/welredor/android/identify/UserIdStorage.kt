/*
 * Extends UserIdProvider with a setter that replaces the current user id.
 */
package com.welredor.android.identify

interface UserIdStorage : UserIdProvider {
    fun setUserId(id: String)
}
