/*
 * Enumerates the platform kinds, each paired with the string that clientInfo puts in
 * ClientInfo.type.
 */
package com.welredor.android.context

public enum class Platform(public val nameString: String) {
    ANDROID("android"),
    ANDROID_TV("androidtv"),
    FIRE_TV("firetv"),
    FIRE("fire"),
    UNKNOWN("unknown");

    public companion object {
        /**
         * Matches nameString exactly and case-sensitively; any other input, such as "Android",
         * yields UNKNOWN.
         */
        public fun fromString(name: String): Platform =
            values().find { it.nameString == name } ?: UNKNOWN
    }
}
