/*
 * Debug entry holding the cohort list current at the given time.
 */
package com.welredor.android.debug

import java.util.Date

internal data class CohortUpdate(
    val currentCohorts: List<String>,
    override val time: Date
) : DebugAction
