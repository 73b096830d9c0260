package com.welredor.android.debug

/**
 * Sealed, so a when over Identify only needs Identification and IdentificationPublished.
 */
sealed interface Identify : DebugAction {
    /**
     * The tag for the identity
     */
    val tag: String

    /**
     * The identity string
     */
    val alias: String

    /**
     * The priority of the identity
     */
    val priority: Int?
}
