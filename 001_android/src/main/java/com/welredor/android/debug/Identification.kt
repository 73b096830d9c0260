package com.welredor.android.debug

import java.util.Date

/**
 * Represents an identification that was set
 */
data class Identification(
    /**
     * The tag of the alias
     */
    override val tag: String,

    /**
     * The identity to alias
     */
    override val alias: String,

    /**
     * The expiry (if the identity has an expiry)
     */
    val expiry: Date?,

    /**
     * The priority of the identity
     */
    override val priority: Int?,

    /**
     * The timestamp at which the aliases were recorded
     */
    override val time: Date,

    /**
     * The result of the attempt to add the identity (ie. did it succeed or was it already expired?)
     */
    val insertionResult: InsertionResult,
) : Identify {
    /**
     * The result of the attempt to add the identity (ie. did it succeed or was it already expired?)
     */
    enum class InsertionResult {
        /**
         * Success means the identity was added. AlreadyExpired means the attempt found its expiry
         * already past. A null expiry never expires.
         */
        Success,
        AlreadyExpired
    }
}
