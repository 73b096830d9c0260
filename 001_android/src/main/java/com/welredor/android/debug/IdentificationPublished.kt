package com.welredor.android.debug

import java.util.Date

/**
 * Contains data regarding a published identification
 */
data class IdentificationPublished(
    /**
     * The tag of the identity that was published
     */
    override val tag: String,

    /**
     * The identity string that was published
     */
    override val alias: String,

    /**
     * The priority of the identity that was published
     */
    override val priority: Int?,

    /**
     * The timestamp at which the identity was published
     */
    override val time: Date,

    /**
     * The server response given when the identity was published
     */
    val serverResponse: ServerResponse
) : Identify
