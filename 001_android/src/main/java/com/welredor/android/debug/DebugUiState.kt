/*
 * UI state that pairs each filter with a Boolean flag and carries the list of debug actions.
 */
package com.welredor.android.debug

data class DebugUiState(
    val filters: List<Pair<Filter, Boolean>>,
    val debugActions: List<DebugAction>
)
