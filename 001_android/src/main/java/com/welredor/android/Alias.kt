/*
 * Holds a tag-and-identity alias with optional priority and expiry, built only through create,
 * which rejects reserved tags and fills omitted fields from mutable companion defaults.
 */
package com.welredor.android

import androidx.annotation.Keep
import java.util.Date

@Keep
class Alias private constructor(
    internal val tag: String,
    internal val identity: String,
    internal val priority: Int?,
    internal val expiry: Date?
) {
    companion object {
        private val RESERVED_TAGS = listOf(
            "appnexus",
            "amp",
            "gigya",
            "sailthru",
            "idfa",
            "aaid"
        )

        /**
         * Both defaults start null, and reassigning them changes later create calls.
         */
        @JvmField var LOWEST_PRIORITY: Int? = null
        @JvmField var NEVER_EXPIRE: Date? = null

        @JvmStatic
        @JvmOverloads
        fun create(tag: String, identity: String, priority: Int? = LOWEST_PRIORITY, expiry: Date? = NEVER_EXPIRE): Alias {
            // The match is exact and case-sensitive: "idfa" throws, but "IDFA" passes.
            if (tag in RESERVED_TAGS) {
                throw IllegalArgumentException("Tag is reserved: \"${tag}\"")
            }
            return Alias(tag, identity, priority, expiry)
        }
    }
}
