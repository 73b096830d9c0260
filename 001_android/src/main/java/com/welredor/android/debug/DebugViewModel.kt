/*
 * Drives a debug panel: filter selections held in a state flow are combined with the provider's
 * action list into a UI state that keeps only actions accepted by a selected filter. Filter clicks
 * rewrite the selection. The fling, gesture and close handlers set the visibility flag, then call
 * the show or hide callback the host assigns.
 */
package com.welredor.android.debug

import com.welredor.android.debug.Filter.ALL
import com.welredor.android.debug.Filter.COHORTS
import com.welredor.android.debug.Filter.EVENTS
import com.welredor.android.debug.Filter.IDENTITY
import com.welredor.android.debug.Filter.TARGETING
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@Suppress("EXPERIMENTAL_API_USAGE")
class DebugViewModel(
    debugActionProvider: DebugActionProvider
) {

    var isVisible: Boolean = false
        private set

    var onShowGesture: () -> Unit = {}
    var onHideGesture: () -> Unit = {}

    /**
     * Hosts the eager uiState collection on the main thread; SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    private val debugViewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _filterStates = MutableStateFlow(getInitialState().filters)

    /**
     * Recomputed whenever filters or actions emit; until both have emitted, value is the initial
     * state with only ALL selected and no actions.
     */
    val uiState: StateFlow<DebugUiState> = _filterStates
        .combine(debugActionProvider.debugActions) { filterStates, debugActions ->
            DebugUiState(
                filterStates,
                filter(debugActions, filterStates)
            )
        }
        .stateIn(debugViewModelScope, SharingStarted.Eagerly, getInitialState())

    fun onFilterClicked(clickedFilter: Filter) {
        val currentFilters = uiState.value.filters

        // Clicking ALL always resets to ALL alone, so ALL cannot be deselected by clicking it.
        val newFilters = if (clickedFilter == ALL) {
            listOf(
                Pair(ALL, true),
                Pair(EVENTS, false),
                Pair(IDENTITY, false),
                Pair(TARGETING, false),
                Pair(COHORTS, false)
            )
        } else {
            // Other filters toggle independently, e.g. clicking EVENTS from the initial state
            // selects EVENTS, and the next step then clears ALL.
            currentFilters.map {
                when {
                    it.first == clickedFilter -> it.toggleSelected()
                    else -> it
                }
            }
        }

        _filterStates.value = newFilters.updateAllFilterState()
    }

    private fun Pair<Filter, Boolean>.toggleSelected() = copy(second = !second)

    // ALL is selected only while no other filter is selected
    private fun List<Pair<Filter, Boolean>>.updateAllFilterState(): List<Pair<Filter, Boolean>> =
        map { (filter, selected) ->
            if (filter == Filter.ALL) {
                // E.g. toggling EVENTS off again leaves no other filter selected, so ALL turns
                // back on.
                filter to none { it.second && it.first != Filter.ALL }
            } else {
                filter to selected
            }
        }

    /**
     * Above 5000 hides and below -5000 shows; anything in between leaves visibility unchanged.
     */
    fun onFlingDetected(velocityX: Float) {
        when {
            velocityX > 5000 -> {
                isVisible = false
                onHideGesture()
            }
            velocityX < -5000 -> {
                isVisible = true
                onShowGesture()
            }
        }
    }

    fun onOpenGesture() {
        isVisible = true
        onShowGesture()
    }

    fun onCloseGesture() {
        isVisible = false
        onHideGesture()
    }

    fun onCloseClicked() {
        isVisible = false
        onHideGesture()
    }

    private fun getInitialState() = DebugUiState(
        listOf(
            Pair(ALL, true),
            Pair(EVENTS, false),
            Pair(IDENTITY, false),
            Pair(TARGETING, false),
            Pair(COHORTS, false)
        ),
        emptyList()
    )

    /**
     * Keeps the actions' order, and a selection with nothing on would drop every action.
     */
    private fun filter(debugActions: List<DebugAction>, currentFilters: List<Pair<Filter, Boolean>>) =
        debugActions.filter { debugAction ->
            getInstanceFilter(currentFilters)(debugAction)
        }

    // An action passes when any selected filter accepts it
    private fun getInstanceFilter(currentFilters: List<Pair<Filter, Boolean>>): (DebugAction) -> Boolean {
        // Both || and && short-circuit, so instanceFilter runs only for selected filters and stops
        // at the first one that accepts.
        return { debugAction ->
            currentFilters.fold(false) { acc, (filter, selected) ->
                acc || (selected && filter.instanceFilter(debugAction))
            }
        }
    }
}
