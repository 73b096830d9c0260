package com.welredor.android.internal

import com.welredor.android.engine.model.QueryState

// Takes the query state map out of the pair
internal object TriggerQueryStatesSelector : (Pair<String, Map<String, QueryState>>) -> Map<String, QueryState> {
    /**
     * The String in the pair is dropped; only the query states pass on.
     */
    override fun invoke(it: Pair<String, Map<String, QueryState>>) = it.second
}
