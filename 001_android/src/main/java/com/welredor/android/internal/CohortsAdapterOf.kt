/*
 * Selects the current cohorts repository adapter, a list of names, from the given running
 * dependencies.
 */
package com.welredor.android.internal

import com.welredor.android.common.NamedRepositoryAdapter

internal object CohortsAdapterOf : (RunningDependencies) -> NamedRepositoryAdapter<List<String>> {
    override fun invoke(it: RunningDependencies) = it.currentCohortsRepositoryAdapter
}
