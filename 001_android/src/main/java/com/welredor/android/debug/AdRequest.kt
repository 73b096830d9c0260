/*
 * Debug entry recording an ad request's provider and its attached cohorts.
 */
package com.welredor.android.debug

import java.util.Date

internal data class AdRequest(
    val provider: String,
    val cohortsAttached: List<String>,
    override val time: Date
) : DebugAction
